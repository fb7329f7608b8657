/*
 * Drives CollectionViewModel directly, with no screen, through whole user flows on the own local
 * library under Robolectric. Each test gets a new view model from the default Application factory
 * and calls its actions in the order a user would. After each action it waits on uiState with
 * await, because the store work finishes on background threads and its updates arrive through the
 * main looper. The helpers createCollection and addItem wrap the open-form, save and wait steps,
 * and each must start from a state where the previous step has settled. Notes are checked with a
 * LocalNotesStore that reads the same files directory.
 */
package com.collections.mobile.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.collections.mobile.FreshViewModelFactoryRule
import com.collections.mobile.data.LocalNotesStore
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.StorageMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Android framework classes, the main looper and the files directory that
 * the view model and its stores use.
 */
@RunWith(RobolectricTestRunner::class)
class CollectionViewModelTest {
    @get:Rule
    val freshFactory = FreshViewModelFactoryRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Made as MainActivity's viewModel() makes it: the default factory from the Application. Lazy, so it is made
    // after freshFactory has dropped an earlier test's factory.
    private val model by lazy {
        // A new ViewModelStore for each test instance gives each test its own view model. Nothing
        // here clears the store, so the model lives until the test ends.
        ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(app))[CollectionViewModel::class.java]
    }

    // The view model's IO runs on real threads: run the main looper and poll the wall clock.
    private fun await(condition: (CollectionUiState) -> Boolean): CollectionUiState {
        // Ten seconds of real time, since the background work does not follow Robolectric's clock.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs every task posted to the main looper, so state changes posted from background
            // work are applied before the state is read.
            shadowOf(Looper.getMainLooper()).idle()
            val state = model.uiState.value
            if (condition(state)) return state
            // On timeout the message carries the last state seen, which shows the flag that never
            // changed.
            check(System.currentTimeMillis() < end) { "Timed out in state $state" }
            Thread.sleep(10)
        }
    }

    private fun createCollection(name: String) {
        model.startAddCollection()
        model.saveNewCollection(name, "Movies", emptyList())
        // Waiting on the name as well as the flags stops an earlier collection, still selected on
        // ITEMS, from ending the wait early.
        await { !it.isSaving && it.selectedCollection?.name == name && it.screen == AppScreen.ITEMS }
    }

    private fun addItem(title: String) {
        // The count is taken before the form opens, so the second wait knows the list has grown by
        // exactly the new item.
        val count = model.uiState.value.items.size
        model.startAddItem()
        // The save is made only once the form is open and has finished loading, so it acts on that
        // form and not on the screen before it.
        await { it.screen == AppScreen.ADD_ITEM && !it.isLoading }
        model.saveNewItem(NewCollectionItem(title = title))
        await { it.screen == AppScreen.ITEMS && it.items.size == count + 1 }
    }

    @Test
    fun ownLibraryFromCreateToDelete() {
        // The first state comes after the sharing profile has loaded; a fresh start is on the
        // library selection with local storage.
        var state = await { !it.profileBusy }
        assertEquals(AppScreen.LIBRARY_SELECTION, state.screen)
        assertEquals(StorageMode.LOCAL, state.storageMode)
        // HOME with no collections refreshes them and, connected to the own library, onboards.
        model.showHome()
        await { it.screen == AppScreen.ONBOARDING && !it.isLoading }
        createCollection("Films")
        model.showHome()
        state = await { it.screen == AppScreen.HOME }
        // single() also checks that exactly one collection exists at this point.
        model.selectCollection(state.collections.single())
        await { it.screen == AppScreen.ITEMS && it.collectionDetails != null && !it.isLoading }
        addItem("Alien")
        addItem("Brazil")
        // The collection's item count is updated separately from the items list, so this waits on
        // the count itself before the two are compared.
        state = await { it.selectedCollection?.itemCount == 2 }
        assertEquals(2, state.collections.single().itemCount)

        val items = state.items
        // Opening from the list hands that list over, so next and previous step through it: from
        // Alien the next is Brazil, and previous leads back.
        model.openItemFromList(items[0], items)
        await { it.screen == AppScreen.DETAILS && it.selectedItem?.title == "Alien" }
        model.openNextItem()
        await { it.selectedItem?.title == "Brazil" }
        model.openPreviousItem()
        await { it.selectedItem?.title == "Alien" }

        model.startEdit()
        assertTrue(model.uiState.value.isEditing)
        // The year goes in as text and comes back on the item as the number 1986; saving the edit
        // returns to ITEMS.
        model.saveEditedItem(NewCollectionItem(title = "Aliens", year = "1986"))
        state = await { it.screen == AppScreen.ITEMS && !it.isSaving }
        assertEquals(listOf("Aliens", "Brazil"), state.items.map { it.title })
        assertEquals(1986, state.items[0].year)

        model.toggleFavorite(state.items[1])
        await { it.items[1].isFavorite }
        // The favourite reached the store: the details opened afresh carry it.
        model.openItem(model.uiState.value.items[1])
        await { it.selectedItem?.title == "Brazil" && it.selectedItem?.isFavorite == true }

        // Deletes the item now open, Brazil, which leaves one item and a count of 1.
        model.deleteSelectedItem()
        state = await { it.screen == AppScreen.ITEMS && !it.isSaving }
        assertEquals(listOf("Aliens"), state.items.map { it.title })
        assertEquals(1, state.selectedCollection?.itemCount)

        model.deleteSelectedCollection()
        // With its only collection gone, the view model goes back to onboarding rather than HOME.
        state = await { it.screen == AppScreen.ONBOARDING && !it.isLoading }
        assertTrue(state.collections.isEmpty())
    }

    @Test
    fun trialRestrictionsStayInForce() {
        await { !it.profileBusy }
        // Each paid-only action leaves a message in trialRestrictionMessage. Dismissing it before
        // the next action lets each assertion see only that action's message.
        model.playSelectedMovieOnKodi("living-room")
        assertEquals("Play on Kodi is available in the full paid version.", model.uiState.value.trialRestrictionMessage)
        model.dismissTrialRestriction()
        model.applyStorageMode(StorageMode.REMOTE)
        assertEquals(
            "Remote storage and Collection Data Service is available in the full paid version.",
            model.uiState.value.trialRestrictionMessage,
        )
        // The refused change leaves local storage in place.
        assertEquals(StorageMode.LOCAL, model.uiState.value.storageMode)
        // The import call returns the refusal message itself.
        assertEquals("Kodi import is available in the full paid version.", model.startKodiImport(model.uiState.value.kodiSettings.database))

        // A fourth collection is refused before the form opens.
        listOf("A", "B", "C").forEach(::createCollection)
        // This clears the remote-storage message, which was never dismissed, so the check below
        // sees only a message made by the fourth attempt.
        model.dismissTrialRestriction()
        model.startAddCollection()
        val state = model.uiState.value
        // The screen stays on the ITEMS of collection C, the last one made, since the form never
        // opens.
        assertEquals(AppScreen.ITEMS, state.screen)
        assertTrue(state.trialRestrictionMessage.orEmpty().isNotBlank())
    }

    @Test
    fun missingComicIssueMarkedBoughtThenAddedAsPlaceholder() {
        await { !it.profileBusy }
        model.startAddCollection()
        model.saveNewCollection("Saga", "Comics", emptyList())
        await { !it.isSaving && it.screen == AppScreen.ITEMS }
        // Issues 1 and 3 are stored in the Issue number custom field, so 2 is the one gap the
        // missing-issue list should report.
        listOf(1, 3).forEach { number ->
            model.startAddItem()
            await { it.screen == AppScreen.ADD_ITEM && !it.isLoading }
            model.saveNewItem(NewCollectionItem(title = "Saga", customValues = mapOf("Issue number" to "$number")))
            await { it.screen == AppScreen.ITEMS && !it.isSaving }
        }
        model.toggleMissingComicIssues(model.uiState.value.items)
        // Both flags matter: the panel is shown and its list has finished loading.
        var state = await { it.showingMissingComicIssues && !it.isLoadingMissingComicIssues }
        val issue2 = state.missingComicIssues.single { it.issueNumber == 2 }
        assertEquals("Saga", issue2.seriesTitle)

        model.toggleComicIssueBought(issue2)
        await { it.missingComicIssues.single { row -> row.issueNumber == 2 }.isBought }
        // Adding the bought issue as a placeholder makes a third item and takes issue 2 off the
        // missing list.
        model.addPlaceholderOwned(issue2)
        state = await { it.items.size == 3 && !it.isSaving }
        assertTrue(state.missingComicIssues.none { it.issueNumber == 2 })
        assertEquals(3, state.selectedCollection?.itemCount)
    }

    @Test
    fun notesAreSavedOnLeaving() {
        await { !it.profileBusy }
        model.openMyNotes()
        await { it.screen == AppScreen.MY_NOTES && it.localNotesReady }
        model.updateLocalNotes("Lend Dune to Sam")
        // Leaving the notes screen saves the text; the wait covers that save before the file is
        // read.
        model.navigateBack()
        await { it.screen == AppScreen.LIBRARY_SELECTION && !it.isNotesSaving }
        // A new LocalNotesStore on the same files directory reads what reached the disk, not the
        // view model's copy.
        assertEquals("Lend Dune to Sam", LocalNotesStore(app.filesDir).load())

        // Going to the background saves too, without leaving the screen.
        model.openMyNotes()
        // Reopening loads the saved text back into the state.
        await { it.localNotesReady && it.localNotes == "Lend Dune to Sam" }
        model.updateLocalNotes("Buy issue 12")
        // Marks the app inactive, as on going to the background.
        model.setAppActive(false)
        await { !it.isNotesSaving }
        assertEquals(AppScreen.MY_NOTES, model.uiState.value.screen)
        assertEquals("Buy issue 12", LocalNotesStore(app.filesDir).load())
    }

    @Test
    fun statisticsLoadAndBackReturns() {
        await { !it.profileBusy }
        createCollection("Films")
        addItem("Alien")
        model.showTools()
        val state = await { it.screen == AppScreen.TOOLS && !it.statisticsLoading }
        // statistics is set once loading ends; its single entry is the one collection made above,
        // with its one item.
        val films = state.statistics!!.collections.single()
        assertEquals("Films" to 1, films.name to films.totalItems)
        model.navigateBack()
        // Back from TOOLS returns at once to the screen it was opened from, here ITEMS, with no
        // wait.
        assertEquals(AppScreen.ITEMS, model.uiState.value.screen)
    }

    @Test
    fun navigateBackGoesWhereTheCodeSays() {
        await { !it.profileBusy }
        // Each step waits until loading ends, then reads the screen the back press led to.
        fun back(): AppScreen {
            model.navigateBack()
            return await { !it.isLoading }.screen
        }
        // Back on the library selection stays there.
        assertEquals(AppScreen.LIBRARY_SELECTION, back())
        model.showOtherCollections()
        assertEquals(AppScreen.LIBRARY_SELECTION, back())
        // Settings and tools return straight to the library selection they were opened from.
        model.showSettings()
        assertEquals(AppScreen.LIBRARY_SELECTION, back())
        model.showGcdSettings()
        // The GCD settings return to SETTINGS even when opened from the library selection.
        assertEquals(AppScreen.SETTINGS, back())
        createCollection("Films")
        addItem("Alien")
        model.showSettings()
        assertEquals(AppScreen.ITEMS, back())
        model.startAddItem()
        await { it.screen == AppScreen.ADD_ITEM }
        assertEquals(AppScreen.ITEMS, back())
        model.openItem(model.uiState.value.items.single())
        await { it.screen == AppScreen.DETAILS && it.selectedItem != null }
        // These tools are opened from DETAILS.
        model.showTools()
        await { !it.statisticsLoading }
        // Back from those tools skips DETAILS and goes to ITEMS, clearing the selected item; HOME
        // and then the library selection follow.
        assertEquals(AppScreen.ITEMS, back())
        assertNull(model.uiState.value.selectedItem)
        assertEquals(AppScreen.HOME, back())
        assertEquals(AppScreen.LIBRARY_SELECTION, back())
    }
}
