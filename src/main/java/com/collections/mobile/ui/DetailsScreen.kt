/*
 * Shows one item of the own library, or the item editor when state.isEditing is set. With no item
 * selected it shows only the loading bar and any error with Retry. Otherwise one LazyColumn holds
 * three parts: a header block with navigation, cover, title, rating, favourite and watched; one
 * row per non-blank field; and an action block whose buttons depend on the collection type. Every
 * action goes to the view model. Two flags kept per item id open the delete confirmation and the
 * full-screen CoverViewer, which handles zoom and pan itself.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * DETAILS: one item of the own library. View mode shows the cover (zoomable), fields, favourite,
 * watched, previous/next, episodes, Spotify and Kodi, edit and delete; edit mode is the item editor.
 */
@Composable
internal fun DetailsScreen(state: CollectionUiState, padding: PaddingValues, model: CollectionViewModel) {
    // The editor replaces the view entirely, and returning here skips all of the view's remembered
    // state while editing lasts.
    if (state.isEditing) {
        ItemEditor(state, padding, model, item = state.selectedItem)
        return
    }
    // With no selected item there is nothing to draw except progress and the error, whose Retry
    // calls model.retry.
    val item = state.selectedItem ?: run {
        Column(Modifier.fillMaxSize().padding(padding).padding(22.dp)) {
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::retry, content = retryButtonLabel)
            }
        }
        return
    }
    // cover can be null, and then both the image and the full-screen viewer are left out.
    val cover = rememberItemImage(model, item.imageUrl)
    // Keyed by item.id, so moving to another item with Previous or Next closes the viewer and the
    // delete dialog. rememberSaveable keeps both flags across configuration changes.
    var viewerOpen by rememberSaveable(item.id) { mutableStateOf(false) }
    var confirmDelete by rememberSaveable(item.id) { mutableStateOf(false) }
    // Comics show a series title and issue number from comicDisplayParts instead of the plain
    // title. For any other type comic stays null.
    val comic = if (item.collectionType.equals("Comics", true)) comicDisplayParts(itemSummary(item)) else null
    // Fixed rows first, then the item's fields (which hold its custom values and notes), then any
    // custom value not already shown; blank values are left out.
    val rows = remember(item) {
        // linkedMapOf keeps insertion order. putAll overwrites a fixed row in place: a field
        // "Location" = "Shelf 2" replaces the location value but stays fourth. putIfAbsent never
        // overwrites.
        linkedMapOf(
            "Type" to item.collectionType,
            "Category" to item.editValues.itemCategory,
            "Date added" to item.editValues.addedDate,
            "Location" to item.editValues.location,
        ).also { it.putAll(item.fields) }
            .also { result -> item.editValues.customValues.forEach { (key, value) -> result.putIfAbsent(key, value) } }
            .filterValues { it.isNotBlank() }.toList()
    }
    // The type check ignores case, so "movies" and "dvd" also get Kodi buttons.
    val kodiPlayable = item.collectionType.equals("Movies", true) || item.collectionType.equals("DVD", true)
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The whole header is one lazy item, so it scrolls away as a single block.
        item {
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::retry, content = retryButtonLabel)
            }
            // Previous and Next are always shown; what they do at either end of the list depends
            // on the model.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = model::openPreviousItem) { Text("‹ Previous") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = model::openNextItem) { Text("Next ›") }
            }
            if (cover != null) {
                Image(
                    cover,
                    "Cover",
                    Modifier.fillMaxWidth().heightIn(max = 320.dp).clickable { viewerOpen = true },
                    contentScale = ContentScale.Fit,
                )
            }
            // The title uses the appearance's title size, like the other screens' headings.
            Text(comic?.seriesTitle ?: item.title, fontSize = state.appearance.titleSize.sp, fontWeight = FontWeight.Bold)
            comic?.issueNumber?.takeIf(String::isNotBlank)?.let {
                Text("#$it", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            if (item.subtitle.isNotBlank()) Text(item.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A rating of 0 or less is treated as unrated and hidden.
            if (item.editValues.rating > 0) Text("★ ${item.editValues.rating}")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // toggleFavorite takes the summary form of the item, built by itemSummary.
                TextButton(onClick = { model.toggleFavorite(itemSummary(item)) }) {
                    Text(if (item.isFavorite) "♥ Favorite" else "♡ Favorite")
                }
                Spacer(Modifier.weight(1f))
                // The Checkbox passes the new checked value straight to setSelectedMovieWatched.
                Checkbox(item.isWatched, model::setSelectedMovieWatched)
                Text("Watched")
            }
            if (item.description.isNotBlank()) Text(item.description)
        }
        // Row names come from map keys, so they are unique, as LazyColumn keys must be.
        items(rows, key = { it.first }) { (name, value) ->
            Column {
                Text(name, fontWeight = FontWeight.Bold)
                Text(value)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isSeriesCollectionType(item.collectionType)) {
                    OutlinedButton(onClick = model::openEpisodes, modifier = Modifier.fillMaxWidth()) { Text("Episodes") }
                }
                if (item.collectionType.equals("Music", true)) SpotifyMusicButton(item)
                if (kodiPlayable) {
                    // One button per configured Kodi player. All are disabled while a send is in
                    // progress, so only one playback request runs at a time.
                    state.kodiSettings.players.forEach { player ->
                        OutlinedButton(
                            onClick = { model.playSelectedMovieOnKodi(player.id) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isSendingToKodi,
                        ) { Text("Play on Kodi · ${player.name}") }
                    }
                    state.kodiPlaybackMessage?.let {
                        // The same message slot shows success in the primary colour and failure in
                        // the error colour.
                        Text(it, color = if (state.kodiPlaybackSucceeded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = model::startEdit) { Text("Edit") }
                    // Delete is disabled while a save runs, so a deletion cannot start during a
                    // save.
                    TextButton(onClick = { confirmDelete = true }, enabled = !state.isSaving) {
                        Text("Delete item", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
    // The item is deleted only from the confirm button, and the dialog flag is cleared before the
    // model call.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete item?") },
            text = { Text("“${item.title}” will be deleted from ${item.collectionName}.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; model.deleteSelectedItem() }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = cancelButtonLabel) },
        )
    }
    // If cover turns null while the flag is set, the viewer simply disappears.
    if (viewerOpen && cover != null) CoverViewer(cover) { viewerOpen = false }
}

/** The cover full screen: pinch to zoom (1–6×) and pan; a tap on Close leaves. */
@Composable
private fun CoverViewer(cover: ImageBitmap, onClose: () -> Unit) {
    // Plain remember, so zoom and pan start again at 1× and centred each time the viewer opens.
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen width.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The gesture handler writes scale and offset, and graphicsLayer reads them while
            // drawing, so zooming updates the layer without recomposing the Image.
            Image(
                cover,
                "Cover",
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit, zoomableCoverGestures(scale, offset))
                    .graphicsLayer {
                        scaleX = scale.value
                        scaleY = scale.value
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
                contentScale = ContentScale.Fit,
            )
            // Close is drawn after the image, so it stays above the zoomed picture in the Box.
            TextButton(onClose, Modifier.align(Alignment.TopEnd)) { Text("Close", color = Color.White) }
        }
    }
}
