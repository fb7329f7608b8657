/*
 * Draws the whole app from one CollectionUiState collected from the view model. A modal drawer
 * switches between library areas and collections, a Scaffold's top bar and content follow
 * state.screen, and app-wide dialogs sit on top. Drawer items close the drawer and then call the
 * model inside one coroutine, so the screen changes only after the close animation ends.
 * LIBRARY_SELECTION and HOME show the menu button; all other screens show a back arrow that calls
 * navigateBack. Each error dialog shows while its state field is non-null and goes away through
 * its matching dismiss call.
 */
package com.collections.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.collections.mobile.data.AppearanceSettings
import com.collections.mobile.ui.theme.brandColor
import kotlinx.coroutines.launch

/**
 * The app's shell: top bar, drawer, Back, the screen the state names, and the app-wide dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionsApp(model: CollectionViewModel) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // shell.
    val state by model.uiState.collectAsStateWithLifecycle()
    // Both receive entries below call the returned function with two nulls.
    val transfer = rememberNearbyTransferAction(model)
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Root screens get the menu button instead of a back arrow.
    val rootScreen = state.screen == AppScreen.LIBRARY_SELECTION || state.screen == AppScreen.HOME
    // Back closes an open drawer first; at the library selection it is left to the system.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }
    // The two handlers never apply together, because one needs the drawer open and the other
    // closed. On HOME, which is a root screen, Back still goes to model.navigateBack.
    BackHandler(enabled = drawerState.isClosed && state.screen != AppScreen.LIBRARY_SELECTION) { model.navigateBack() }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // The drawer list scrolls because it has one entry per collection, with no upper
                // bound.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
                    // Every drawer label uses the appearance's menu size.
                    val label: @Composable (String) -> Unit = { Text(it, fontSize = state.appearance.menuSize.sp) }
                    // Each onClick awaits closeDrawer before calling the model, so navigation
                    // happens after the drawer is shut.
                    NavigationDrawerItem(label = { label("Library") }, selected = state.screen == AppScreen.LIBRARY_SELECTION,
                        onClick = { scope.launch { closeDrawer(drawerState); model.showLibrarySelection() } })
                    NavigationDrawerItem(label = { label("My collection") }, selected = state.screen == AppScreen.HOME,
                        onClick = { scope.launch { closeDrawer(drawerState); model.showHome() } })
                    // A collection entry is marked by the selected collection's id, not by the
                    // screen. It therefore stays marked on any screen while that collection is
                    // selected.
                    state.collections.forEach { collection ->
                        NavigationDrawerItem(
                            icon = { Text(collection.icon, color = brandColor(accentColorValue(collection.accentColor))) },
                            label = { label(collection.name) },
                            selected = state.selectedCollection?.id == collection.id,
                            onClick = { scope.launch { closeDrawer(drawerState); model.selectCollection(collection) } },
                        )
                    }
                    NavigationDrawerItem(label = { label("Add collection") }, selected = state.screen == AppScreen.ADD_COLLECTION,
                        onClick = { scope.launch { closeDrawer(drawerState); model.startAddCollection() } })
                    // The divider separates the own-library entries from the other areas.
                    HorizontalDivider()
                    NavigationDrawerItem(label = { label("Other collections") }, selected = state.screen == AppScreen.OTHER_COLLECTIONS,
                        onClick = { scope.launch { closeDrawer(drawerState); model.showOtherCollections() } })
                    NavigationDrawerItem(label = { label("My notes") }, selected = state.screen == AppScreen.MY_NOTES,
                        onClick = { scope.launch { closeDrawer(drawerState); model.openMyNotes() } })
                    NavigationDrawerItem(label = { label("Tools") }, selected = state.screen == AppScreen.TOOLS,
                        onClick = { scope.launch { closeDrawer(drawerState); model.showTools() } })
                    NavigationDrawerItem(label = { label("Settings") }, selected = state.screen == AppScreen.SETTINGS,
                        onClick = { scope.launch { closeDrawer(drawerState); model.showSettings() } })
                }
            }
        },
    ) {
        // MY_NOTES gets its own title composable; every other screen's title text comes from
        // screenTitle.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { if (state.screen == AppScreen.MY_NOTES) MyNotesScreenSingletons.myNotesTitle() else Text(screenTitle(state)) },
                    navigationIcon = {
                        if (rootScreen) {
                            // Launched in the composition's scope, which is cancelled when the
                            // shell leaves the composition.
                            TextButton(onClick = { scope.launch { openDrawer(drawerState) } }) { Text("☰") }
                        } else {
                            TextButton(onClick = model::navigateBack) { Text("←") }
                        }
                    },
                )
            },
        ) { padding ->
            when (state.screen) {
                // Every AppScreen value maps to exactly one screen composable here.
                AppScreen.LIBRARY_SELECTION -> LibrarySelectionScreen(
                    state, padding,
                    onMine = model::showHome,
                    onOthers = model::showOtherCollections,
                    onReceive = { transfer(null, null) },
                    onNotes = model::openMyNotes,
                )
                AppScreen.OTHER_COLLECTIONS -> OtherCollectionsScreen(
                    state, padding,
                    onOpen = model::openReceivedCollection,
                    onReceive = { transfer(null, null) },
                    onRetry = model::refreshReceivedCollections,
                )
                // The received screens and most other screens take the whole model and pick their
                // own callbacks.
                AppScreen.RECEIVED_COLLECTION -> ReceivedCollectionScreen(state, padding, model)
                AppScreen.RECEIVED_DETAILS -> ReceivedDetailScreen(state, padding, model)
                AppScreen.MY_NOTES -> MyNotesScreen(
                    state, padding,
                    onTextChanged = model::updateLocalNotes,
                    onDone = model::navigateBack,
                    onRetry = model::openMyNotes,
                )
                AppScreen.HOME -> HomeScreen(state, padding, model)
                // Onboarding and adding a collection share NewCollectionScreen; only the
                // onboarding flag differs.
                AppScreen.ONBOARDING -> NewCollectionScreen(state, padding, model, onboarding = true)
                AppScreen.ADD_COLLECTION -> NewCollectionScreen(state, padding, model, onboarding = false)
                AppScreen.ITEMS -> ItemsScreen(state, padding, model)
                AppScreen.DETAILS -> DetailsScreen(state, padding, model)
                AppScreen.EPISODES -> EpisodesScreen(state, padding, model)
                AppScreen.ADD_ITEM -> AddItemScreen(state, padding, model)
                AppScreen.TOOLS -> ToolsScreen(state, padding, model)
                AppScreen.SETTINGS -> SettingsScreen(state, padding, model)
                AppScreen.GCD_SETTINGS -> GcdSettingsScreen(state, padding, model)
                AppScreen.COLLECTION_SERVICE_SETTINGS -> CollectionServiceSettingsScreen(state, padding, model)
                AppScreen.KODI_SETTINGS -> KodiSettingsScreen(state, padding, model)
                AppScreen.KODI_IMPORT_PROGRESS -> KodiImportProgressScreen(state, padding, model)
            }
        }
    }

    // Each dialog below depends only on its own state field, so several can be requested at the
    // same time.
    CollectionSharingDialogs(state, model)
    // Dismissing the dialog counts as Keep editing, so changes are discarded only through the
    // Discard button.
    if (state.showDiscardChangesConfirmation) {
        AlertDialog(
            onDismissRequest = model::keepEditingItem,
            title = { Text("Discard changes?") },
            text = { Text("Your changes to this item have not been saved.") },
            confirmButton = { TextButton(onClick = model::discardItemChanges) { Text("Discard") } },
            dismissButton = { TextButton(onClick = model::keepEditingItem) { Text("Keep editing") } },
        )
    }
    state.trialRestrictionMessage?.let { message ->
        MessageDialog(message, model::dismissTrialRestriction)
    }
    // Retry reopens My notes through openMyNotes, the same call MyNotesScreen uses for its retry.
    state.notesError?.let { message ->
        AlertDialog(
            onDismissRequest = model::dismissNotesError,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = model::openMyNotes, content = MyNotesScreenSingletons.retryButton) },
            dismissButton = { TextButton(onClick = model::dismissNotesError, content = MyNotesScreenSingletons.doneButton) },
        )
    }
    // These three errors need only an acknowledgement, so each uses the single-button
    // MessageDialog.
    state.receivedDeleteError?.let { MessageDialog(it, model::dismissReceivedDeleteError) }
    state.comicIssueMemoryError?.let { MessageDialog(it, model::dismissComicIssueMemoryError) }
    state.profileError?.let { MessageDialog(it, model::dismissProfileError) }
    // Retry calls retryPendingSync, while Close and a tap outside both call
    // dismissPendingSyncError.
    state.pendingSyncError?.let { message ->
        AlertDialog(
            onDismissRequest = model::dismissPendingSyncError,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = model::retryPendingSync, content = retryButtonLabel) },
            dismissButton = { TextButton(onClick = model::dismissPendingSyncError) { Text("Close") } },
        )
    }
}

/**
 * A tap outside and OK both call onDismiss, so the message is always cleared the same way.
 */
@Composable
private fun MessageDialog(message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
    )
}

/**
 * As an expression with no else branch, this when must cover every AppScreen, so adding a screen
 * requires a title here.
 */
private fun screenTitle(state: CollectionUiState): String = when (state.screen) {
    AppScreen.LIBRARY_SELECTION -> "Collections"
    AppScreen.HOME, AppScreen.ONBOARDING -> "My collection"
    AppScreen.OTHER_COLLECTIONS -> "Other collections"
    // Falls back to "Other collections" whenever receivedContents, its summary or its collection
    // is null.
    AppScreen.RECEIVED_COLLECTION, AppScreen.RECEIVED_DETAILS -> state.receivedContents?.summary?.collection?.name ?: "Other collections"
    // The item-list screens use the selected collection's name, or "Items" when none is selected.
    AppScreen.ITEMS, AppScreen.ADD_ITEM, AppScreen.EPISODES -> state.selectedCollection?.name ?: "Items"
    // Without a selected item the title is empty.
    AppScreen.DETAILS -> state.selectedItem?.title ?: ""
    AppScreen.ADD_COLLECTION -> "Add collection"
    AppScreen.TOOLS -> "Tools"
    AppScreen.SETTINGS -> "Settings"
    AppScreen.COLLECTION_SERVICE_SETTINGS -> "Collection service"
    AppScreen.KODI_SETTINGS, AppScreen.KODI_IMPORT_PROGRESS -> "Kodi"
    AppScreen.GCD_SETTINGS -> "Comic lookup"
    AppScreen.MY_NOTES -> "My notes"
}

/** A collection's "#RRGGBB" accent as the ARGB value brandColor takes; grey when it does not parse. */
internal fun accentColorValue(accent: String): Long =
    accent.removePrefix("#").toLongOrNull(16)?.let { 0xFF000000 or it } ?: 0xFF6F7A8E

/** The appearance's title and header sizes as text units, for the screens' headings. */
internal val AppearanceSettings.titleTextSize get() = titleSize.sp
internal val AppearanceSettings.headerTextSize get() = headerSize.sp
