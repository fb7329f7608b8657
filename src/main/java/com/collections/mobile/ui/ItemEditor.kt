package com.collections.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.ComicLookupProvider
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.isMovieCollection
import standin.scanner.CameraBarcodeScanner

/** ADD_ITEM: the item editor for a new item, with the lookup of the collection's type and the barcode scan. */
@Composable
internal fun AddItemScreen(state: CollectionUiState, padding: PaddingValues, model: CollectionViewModel) {
    ItemEditor(state, padding, model, null) { onFound -> ItemLookup(state, model, onFound) }
}

/**
 * The item editor of ADD_ITEM ([item] null: saved as a new item) and of DETAILS in edit mode (saved over [item]).
 * [lookup] draws the lookup controls; what a lookup finds is laid over the draft, its blank values left out.
 */
@Composable
internal fun ItemEditor(
    state: CollectionUiState,
    padding: PaddingValues,
    model: CollectionViewModel,
    item: CollectionItemDetails?,
    lookup: (@Composable (onFound: (NewCollectionItem) -> Unit) -> Unit)? = null,
) {
    val type = state.collectionDetails?.type ?: state.selectedCollection?.type.orEmpty()
    val start = remember(item) { item?.let(::editorItem) ?: NewCollectionItem(title = "") }
    var values by rememberSaveable(item?.id, stateSaver = StringMapSaver) { mutableStateOf(start.draftValues()) }
    var custom by rememberSaveable(item?.id, stateSaver = StringMapSaver) { mutableStateOf(start.customValues) }
    var favorite by rememberSaveable(item?.id) { mutableStateOf(start.isFavorite) }
    var watched by rememberSaveable(item?.id) { mutableStateOf(start.isWatched) }
    val draft = draftItem(values, custom, favorite, watched, start.addedDate)
    val startFingerprint = remember(item) { draftFingerprint(start) }
    val fingerprint = draftFingerprint(draft)
    LaunchedEffect(fingerprint) { model.updateItemDraftDirty(fingerprint != startFingerprint) }
    DisposableEffect(model) { ItemDraftDirtyReset(model) }

    val field: @Composable (String, String, Boolean) -> Unit = { key, label, multiline ->
        OutlinedTextField(
            values[key].orEmpty(), { values = values + (key to it) }, Modifier.fillMaxWidth(),
            label = { Text(label) }, singleLine = !multiline, minLines = if (multiline) 3 else 1,
            keyboardOptions = if (key in numberKeys) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        )
    }
    Column(
        Modifier.fillMaxSize().padding(padding).imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        lookup?.invoke { found ->
            values = values + found.draftValues().filterValues { it.isNotBlank() }
            custom = custom + found.customValues.filterValues { it.isNotBlank() }
        }
        EditableItemPicture(state, model, item)
        field("title", if (type.equals("Comics", true)) "Series" else "Title", false)
        editorFields(type).forEach { (key, label) -> field(key, label, false) }
        field("description", "Description", true)
        val definitions = state.collectionDetails?.fields.orEmpty()
        val customNames = definitions.map { it.name } +
            custom.keys.filter { key -> !key.startsWith("_") && definitions.none { it.name.equals(key, true) } }
        customNames.forEach { name ->
            val definition = definitions.firstOrNull { it.name == name }
            if (type.equals("Music", true) && name.equals("Medium", true)) return@forEach
            OutlinedTextField(
                custom[name].orEmpty(),
                { value -> custom = custom + (name to if ((definition?.length ?: 0) > 0) value.take(definition!!.length) else value) },
                Modifier.fillMaxWidth(), label = { Text(name) },
                singleLine = definition?.multiline != true, minLines = if (definition?.multiline == true) 3 else 1,
            )
        }
        if (type.equals("Music", true)) {
            val mediumKey = custom.keys.firstOrNull { it.equals("Medium", true) } ?: "Medium"
            Text("Medium")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                musicMediumOptions.forEach { medium ->
                    FilterChip(custom[mediumKey] == medium, { custom = custom + (mediumKey to medium) }, label = { Text(medium) })
                }
            }
        }
        field("itemCategory", "Category", false)
        val categories = state.selectedCollectionCategories.ifEmpty { state.collectionDetails?.categories.orEmpty() }
        if (categories.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                categories.forEach { category ->
                    FilterChip(values["itemCategory"] == category, { values = values + ("itemCategory" to category) }, label = { Text(category) })
                }
            }
        }
        field("rating", "Rating", false)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(favorite, { favorite = it })
            Text("Favorite")
            Checkbox(watched, { watched = it })
            Text("Watched")
        }
        field("location", "Location", false)
        field("notes", "Notes", true)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.error != null && item == null && state.collectionDetails == null) {
            OutlinedButton(onClick = model::retry) { Text("Retry") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = {
                    val saved = draft.copy(customValues = draft.customValues.normalizedSpotifyField())
                    if (item == null) model.saveNewItem(saved) else model.saveEditedItem(saved)
                },
                enabled = draft.title.isNotBlank() && !state.isSaving && !state.isImageProcessing,
            ) { Text(if (state.isSaving) "Saving…" else "Save") }
            OutlinedButton(onClick = model::navigateBack, enabled = !state.isSaving) { Text("Cancel") }
        }
    }
}

/** The picture: the one prepared for saving, else the item's own unless it is to be removed. */
@Composable
private fun EditableItemPicture(state: CollectionUiState, model: CollectionViewModel, item: CollectionItemDetails?) {
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(model::selectImage) }
    val existingUrl = item?.imageUrl?.takeUnless { state.removeExistingImage }
    val picture by produceState<ImageBitmap?>(null, state.preparedImage, existingUrl) {
        value = state.preparedImage?.let { decodePosterBitmap(it.bytes) }
            ?: existingUrl?.let { model.loadImage(it) }?.let(::decodePosterBitmap)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        picture?.let { Image(it, "Picture", Modifier.size(96.dp, 136.dp), contentScale = ContentScale.Crop) }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !state.isImageProcessing,
            ) { Text("Choose picture") }
            if (state.preparedImage != null || existingUrl != null) {
                OutlinedButton(onClick = model::removeImage, enabled = !state.isImageProcessing) { Text("Remove picture") }
            }
            if (state.isImageProcessing) LinearProgressIndicator()
        }
    }
}

/**
 * The lookup of the collection's type, opened empty or with a scanned code. A scan opens the camera at once
 * when the screen was reached through "Scan" (scanNewItemOnOpen).
 */
@Composable
private fun ItemLookup(state: CollectionUiState, model: CollectionViewModel, onFound: (NewCollectionItem) -> Unit) {
    val type = state.selectedCollection?.type ?: state.collectionDetails?.type.orEmpty()
    val comics = type.equals("Comics", true)
    val hasLookup = comics || type.equals("Books", true) || type.equals("Music", true) ||
        isMovieCollection(type) || type.equals("DVD", true) || isSeriesCollectionType(type)
    // null: no dialog; "": opened for a search by title; else the code a scan read.
    var dialogCode by rememberSaveable { mutableStateOf<String?>(null) }
    var scanMessage by remember { mutableStateOf<String?>(null) }
    val scan = {
        scanMessage = null
        CameraBarcodeScanner.startScan(
            onScanned = { scanned ->
                val code = when {
                    comics -> comicBarcodeFromScan(scanned.rawValue, scanned.displayValue)
                    type.equals("Books", true) -> normalizeScannedIsbn(scanned.rawValue)
                    else -> scanned.rawValue.trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
                }
                if (code == null) scanMessage = "${scanned.displayValue} is not a barcode this lookup can use." else dialogCode = code
            },
            onCanceled = { scanMessage = "No barcode was scanned." },
        )
    }
    LaunchedEffect(state.scanNewItemOnOpen) {
        if (state.scanNewItemOnOpen) {
            model.barcodeScanOpened()
            if (hasLookup) scan()
        }
    }
    if (!hasLookup) return
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = { dialogCode = "" }) { Text("Look up") }
        OutlinedButton(onClick = scan) { Text("Scan barcode") }
    }
    scanMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    val code = dialogCode ?: return
    val close = { dialogCode = null }
    val found: (NewCollectionItem) -> Unit = { onFound(it); dialogCode = null }
    when {
        comics && state.gcdSettings.provider == ComicLookupProvider.LASTDODO -> LastDodoLookupDialog(model, code, close, found)
        comics -> ComicLookupDialog(model, code, close, found)
        type.equals("Books", true) -> BookLookupDialog(model, code, { dialogCode = "" }, close, found)
        type.equals("Music", true) -> AlbumLookupDialog(model, code, { dialogCode = "" }, close, found)
        else -> MovieLookupDialog(model, isSeriesCollectionType(type), !isSeriesCollectionType(type), code, close, found)
    }
}

private val numberKeys = setOf("year", "runtimeMinutes", "rating", "seasons", "totalEpisodes")

/** The built-in fields past the title that a collection of [type] uses. */
private fun editorFields(type: String): List<Pair<String, String>> {
    val movies = isMovieCollection(type) || type.equals("DVD", true)
    val series = isSeriesCollectionType(type)
    return buildList {
        add(
            "creator" to when {
                movies -> "Director"
                type.equals("Books", true) -> "Author"
                type.equals("Comics", true) || type.equals("Music", true) -> "Artist"
                else -> "Creator"
            },
        )
        add("year" to "Year")
        add("genre" to "Genre")
        if (movies || series) {
            add("actors" to "Actors")
            add("imdbId" to "IMDb")
            add("runtimeMinutes" to "Runtime (minutes)")
        }
        if (series) {
            add("seasons" to "Seasons")
            add("totalEpisodes" to "Total episodes")
            add("network" to "Network")
        }
    }
}

private fun editorItem(item: CollectionItemDetails): NewCollectionItem = item.editValues.let { values ->
    NewCollectionItem(
        title = item.title,
        itemCategory = values.itemCategory,
        creator = values.creator,
        year = values.year.takeIf { it > 0 }?.toString().orEmpty(),
        genre = values.genre,
        actors = values.actors,
        imdbId = values.imdbId,
        runtimeMinutes = values.runtimeMinutes.takeIf { it > 0 }?.toString().orEmpty(),
        rating = values.rating.takeIf { it > 0 }?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() }.orEmpty(),
        seasons = values.seasons.takeIf { it > 0 }?.toString().orEmpty(),
        totalEpisodes = values.totalEpisodes.takeIf { it > 0 }?.toString().orEmpty(),
        network = values.network,
        addedDate = values.addedDate,
        location = values.location,
        description = item.description,
        notes = values.notes,
        isFavorite = item.isFavorite,
        isWatched = item.isWatched,
        customValues = values.customValues,
    )
}

private fun NewCollectionItem.draftValues(): Map<String, String> = mapOf(
    "title" to title, "itemCategory" to itemCategory, "creator" to creator, "year" to year, "genre" to genre,
    "actors" to actors, "imdbId" to imdbId, "runtimeMinutes" to runtimeMinutes, "rating" to rating,
    "seasons" to seasons, "totalEpisodes" to totalEpisodes, "network" to network, "location" to location,
    "description" to description, "notes" to notes,
)

private fun draftItem(
    values: Map<String, String>,
    custom: Map<String, String>,
    favorite: Boolean,
    watched: Boolean,
    addedDate: String,
): NewCollectionItem {
    val value = { key: String -> values[key].orEmpty().trim() }
    return NewCollectionItem(
        title = value("title"), itemCategory = value("itemCategory"), creator = value("creator"), year = value("year"),
        genre = value("genre"), actors = value("actors"), imdbId = value("imdbId"), runtimeMinutes = value("runtimeMinutes"),
        rating = value("rating").replace(',', '.'), seasons = value("seasons"), totalEpisodes = value("totalEpisodes"),
        network = value("network"), addedDate = addedDate, location = value("location"), description = value("description"),
        notes = value("notes"), isFavorite = favorite, isWatched = watched, customValues = custom.filterValues { it.isNotBlank() },
    )
}

private fun draftFingerprint(item: NewCollectionItem): String =
    itemDraftFingerprint(
        item.draftValues().values.map { it.trim() } + item.isFavorite.toString() + item.isWatched.toString(),
        item.customValues.filterValues { it.isNotBlank() },
    )

// A Spotify album link in any of its forms is saved in its plain web form.
private fun Map<String, String>.normalizedSpotifyField(): Map<String, String> =
    mapValues { (key, value) -> if (key == SPOTIFY_ALBUM_FIELD) normalizeSpotifyAlbumUrl(value) ?: value else value }
