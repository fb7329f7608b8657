/*
 * Compose screens for browsing collections received from other people, next to the entry screen
 * that chooses between one's own library and received ones. Every screen reads a single
 * CollectionUiState and reports user actions through callbacks or CollectionViewModel calls; none
 * of them changes that state directly. The received-collection list keeps its search, filter, sort
 * and scroll position in CollectionListViewStore under a per-collection key: it loads them before
 * it shows the list, saves them on every change, and saves once more when it leaves composition.
 * The item detail screen and the list rows load pictures through ReceivedPicture, which fetches
 * them off the main thread.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.collections.mobile.data.CollectionItemMapping
import com.collections.mobile.data.CollectionListViewState
import com.collections.mobile.data.CollectionListViewStore
import com.collections.mobile.data.ReceivedCollectionSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Text slots are held as top-level lambda values, so every caller passes the same instance instead
 * of allocating a new lambda on each recomposition.
 */
internal val receiveCollectionLabel: @Composable RowScope.() -> Unit = {
    Text("Receive a collection")
}
internal val addNotesLabel: @Composable RowScope.() -> Unit = {
    Text("Add notes")
}
internal val searchCollectionsPlaceholder: @Composable () -> Unit = {
    Text("Search collections or sender")
}
internal val receiveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Receive")
}
internal val linearProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Retry")
}
internal val deleteCollectionTitle: @Composable () -> Unit = {
    Text("Delete collection?")
}
internal val deleteCollectionButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Delete collection", color = MaterialTheme.colorScheme.error)
}
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
internal val searchItemsPlaceholder: @Composable () -> Unit = {
    Text("Search items")
}
internal val allCategoriesLabel: @Composable () -> Unit = {
    Text("All categories")
}
internal val noItemsMatchItem: @Composable LazyItemScope.() -> Unit = {
    Text("No items match this view.")
}

/**
 * Entry screen with two library choices plus Receive and Notes actions; all navigation is left to
 * the callbacks.
 */
@Composable
fun LibrarySelectionScreen(
    state: CollectionUiState,
    padding: PaddingValues,
    onMine: () -> Unit,
    onOthers: () -> Unit,
    onReceive: () -> Unit,
    onNotes: () -> Unit,
) {
    // The outer padding keeps content clear of the host's insets and stays fixed. The 22dp padding
    // comes after verticalScroll, so it scrolls along with the content.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            "Collections",
            fontSize = state.appearance.titleTextSize,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Choose which collections to open.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LibraryChoice("My collection", "Your own collections and items", onMine)
        // The subtitle count is the size of the whole received list, with no filtering, for
        // example "3 received collections · browse by sender".
        LibraryChoice(
            "Other collections",
            "${state.receivedCollections.size} received collections · browse by sender",
            onOthers,
        )
        // Receiving is blocked while a nearby transfer is already running or the profile is busy,
        // so two receives cannot start at once.
        OutlinedButton(
            onClick = onReceive,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.nearbyTransfer.isActive && !state.profileBusy,
        ) {
            Text("Receive")
        }
        OutlinedButton(onClick = onNotes, modifier = Modifier.fillMaxWidth()) {
            Text("Notes")
        }
    }
}

@Composable
private fun LibraryChoice(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The whole card is the click target, so tapping anywhere on it calls onClick.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Lists received collections, filtered by a free-text query on the collection name or the sender's
 * name.
 */
@Composable
fun OtherCollectionsScreen(
    state: CollectionUiState,
    padding: PaddingValues,
    onOpen: (ReceivedCollectionSummary) -> Unit,
    onReceive: () -> Unit,
    onRetry: () -> Unit,
) {
    // rememberSaveable keeps the query across configuration changes and process recreation.
    var query by rememberSaveable { mutableStateOf("") }
    // The filter is recomputed on every recomposition. Matching ignores case, and an empty query
    // matches everything because contains("") is always true; for example "ann" matches a sender
    // named "Anna".
    val filtered = state.receivedCollections.filter {
        it.collection.name.contains(query, ignoreCase = true) ||
            it.senderProfile.name.contains(query, ignoreCase = true)
    }
    val listState = rememberLazyListState()
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        state = listState,
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The title, search field and Receive button share one lazy item, so they scroll away
        // together as a single header.
        item {
            Text("Other collections", fontSize = state.appearance.titleTextSize, fontWeight = FontWeight.Bold)
            Text(
                "Received copies stay separate from your own library.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true,
            )
            OutlinedButton(
                onClick = onReceive,
                enabled = !state.nearbyTransfer.isActive && !state.profileBusy,
            ) {
                Text("Receive")
            }
        }
        if (state.receivedLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        state.receivedError?.let {
            item {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onRetry) { Text("Retry") }
            }
        }
        // The empty message waits for loading to finish, so it does not flash while data is still
        // arriving. It tells the user to receive something when the query is blank, and says
        // nothing matched otherwise.
        if (!state.receivedLoading && filtered.isEmpty()) {
            item {
                Text(
                    if (query.isBlank()) {
                        "No shared collections yet. Tap Receive while the other person shares from their app."
                    } else {
                        "No collections match your search."
                    },
                )
            }
        }
        // Rows are keyed by summary.key. The keys must be unique across the list, because
        // LazyColumn rejects duplicate keys.
        items(filtered, key = { it.key }) { summary -> Surface(
            modifier = Modifier.fillMaxWidth().clickable { onOpen(summary) },
            shape = RoundedCornerShape(18.dp),
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(summary.collection.name, fontWeight = FontWeight.Bold)
                SharedOwner(summary)
            }
        } }
    }
}

@Composable
private fun SharedOwner(entry: ReceivedCollectionSummary) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SharingProfileAvatar(entry.senderProfile)
        // A blank sender name falls back to "Unknown sender" rather than showing "Shared by " with
        // nothing after it.
        Text("Shared by ${entry.senderProfile.name.ifBlank { "Unknown sender" }}", fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Read-only list of a received collection's items, with search, favorites, category and sort
 * controls whose state persists for each collection.
 */
@Composable
fun ReceivedCollectionScreen(state: CollectionUiState, padding: PaddingValues, viewModel: CollectionViewModel) {
    // Until contents exist, only progress and any error are shown, and the function returns early,
    // so nothing below runs.
    val data = state.receivedContents ?: run {
        Column(Modifier.fillMaxSize().padding(padding).padding(22.dp), verticalArrangement = Arrangement.Top) {
            if (state.receivedLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.receivedError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        return
    }
    val appContext = LocalContext.current.applicationContext
    val viewStore = remember(appContext) { CollectionListViewStore(appContext) }
    // The "received:" prefix keeps this view state separate in the store from view state saved
    // under other keys.
    val viewKey = "received:${data.summary.key}"
    // Starts as null for each viewKey; null means the persisted state has not been read yet.
    val persisted = remember(viewKey) {
        mutableStateOf<CollectionListViewState?>(null)
    }
    LaunchedEffect(viewKey) {
        persisted.value = withContext(Dispatchers.IO) {
            viewStore.load(viewKey)
        }
    }
    // While the load is pending, the function shows a progress bar and returns. As a result, the
    // rememberSaveable initializers below first run only after loading, and they are seeded with
    // the stored values. Saved instance state, when present, takes precedence over those seeds.
    val loadedViewState = persisted.value ?: run {
        LinearProgressIndicator(Modifier.fillMaxWidth().padding(padding))
        return
    }
    var query by rememberSaveable(viewKey, "query") { mutableStateOf(loadedViewState.query) }
    var category by rememberSaveable(viewKey, "category") { mutableStateOf(loadedViewState.category) }
    var favorites by rememberSaveable(viewKey, "favorites") { mutableStateOf(loadedViewState.favoritesOnly) }
    var sortName by rememberSaveable(viewKey, "sort") { mutableStateOf(loadedViewState.sort) }
    // The list position is seeded from the stored first-visible index and offset, so reopening a
    // collection scrolls back to where the user left it.
    val listState = rememberSaveable(viewKey, saver = LazyListState.Saver) {
        LazyListState(
            loadedViewState.firstVisibleIndex,
            loadedViewState.firstVisibleOffset,
        )
    }
    // Drop a restored category filter that no longer exists in the received definition.
    LaunchedEffect(data.definition.categories) {
        if (category.isNotEmpty() && data.definition.categories.none {
                it.equals(category, ignoreCase = true)
            }
        ) {
            category = ""
        }
    }
    // snapshotFlow reads every persisted field and the scroll position. It emits whenever any of
    // them changes, skipping a value equal to the previous one, and each emission is written to
    // the store.
    LaunchedEffect(viewKey) {
        snapshotFlow {
            CollectionListViewState(
                query = query,
                sort = sortName,
                category = category,
                favoritesOnly = favorites,
                firstVisibleIndex = listState.firstVisibleItemIndex,
                firstVisibleOffset = listState.firstVisibleItemScrollOffset,
            )
        }.collectLatest { viewStore.save(viewKey, it) }
    }
    // Writes the final state once more when the screen leaves composition or viewKey changes, so
    // the last position is stored even if no new emission was collected.
    DisposableEffect(viewKey) {
        onDispose {
            viewStore.save(
                viewKey,
                CollectionListViewState(
                    query = query,
                    sort = sortName,
                    category = category,
                    favoritesOnly = favorites,
                    firstVisibleIndex = listState.firstVisibleItemIndex,
                    firstVisibleOffset = listState.firstVisibleItemScrollOffset,
                ),
            )
        }
    }
    // Plain remember: the sort menu closes after a configuration change, while the delete
    // confirmation below survives it, keyed by collection.
    var open by remember { mutableStateOf(false) }
    var confirmDelete by rememberSaveable(data.summary.key) { mutableStateOf(false) }
    if (confirmDelete) {
        // The delete dialog closes before deleteReceivedCollection is called, so it cannot be
        // confirmed twice.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        viewModel.deleteReceivedCollection()
                    },
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete received collection?") },
            text = {
                Text(
                    "Delete the received copy of “${data.definition.name}” from " +
                        (
                            data.summary.senderProfile.name.ifBlank { "this sender" }
                            ) + "? Your own collections will stay unchanged.",
                )
            },
        )
    }
    // Applies three filters together. Favorites-only keeps items with isFavorite set. A category
    // keeps items whose itemCategory equals it, ignoring case. A non-blank query keeps items whose
    // title or subtitle contains it, ignoring case. For example, with favorites on, category "dc"
    // and query "bat", only favorite DC items with "bat" in the title or subtitle remain.
    val filteredDetails = remember(data, query, category, favorites, sortName) {
        data.items
            .filter { item ->
                (!favorites || item.isFavorite) &&
                    (category.isEmpty() || item.editValues.itemCategory.equals(category, true)) &&
                    (query.isBlank() || item.title.contains(query, true) || item.subtitle.contains(query, true))
            }
    }
    // ItemSortOption.valueOf throws if sortName is not an entry name, so every stored or selected
    // sort value must be an enum name. The flag passed last is true only for collections whose
    // type is "Comics", ignoring case.
    val items = remember(data, query, category, favorites, sortName, filteredDetails) {
        sortCollectionItems(
            filteredDetails.map(CollectionItemMapping::toSummary),
            ItemSortOption.valueOf(sortName),
            data.definition.type.equals("Comics", true),
        )
    }
    // Maps each sorted summary back to its full item by id. If two items share an id, associateBy
    // keeps the last one.
    val detailsByItemId = remember(data) {
        data.items.associateBy { it.id }
    }
    LazyColumn(Modifier.fillMaxSize().padding(padding), state = listState, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SharedOwner(data.summary)
            Spacer(Modifier.height(12.dp))
            Text(data.definition.name, fontSize = state.appearance.titleTextSize, fontWeight = FontWeight.Bold)
            TextButton(
                onClick = { confirmDelete = true },
                enabled = !state.receivedDeleting,
            ) {
                Text(
                    if (state.receivedDeleting) "Deleting collection…" else "Delete collection",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (state.receivedDeleting) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Shows the filtered count against the total, for example "4 of 20 items".
            Text("${items.size} of ${data.items.size} items · Read-only shared copy")
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search items") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(favorites, { favorites = it })
                Text("Favorites")
                Spacer(Modifier.weight(1f))
                Box {
                    TextButton({ open = true }) { Text(ItemSortOption.valueOf(sortName).label) }
                    // Selecting an option stores its enum name, which keeps sortName valid for
                    // valueOf above, and closes the menu.
                    DropdownMenu(open, { open = false }) { ItemSortOption.entries.forEach { option -> DropdownMenuItem({ Text(option.label) }, { sortName = option.name; open = false }) } }
                }
            }
            // The chip row appears only when the definition declares categories. The "All" chip
            // clears the filter by setting category to the empty string.
            if (data.definition.categories.isNotEmpty()) Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilterChip(category.isEmpty(), { category = "" }, { Text("All") })
                data.definition.categories.forEach {
                    FilterChip(category == it, { category = it }, { Text(it) })
                }
            }
        }
        // A row is clickable only when its id resolves to details. Without details, the row shows
        // an empty title and calls ReceivedPicture with an empty URL.
        items(items, key = { it.id }) { item ->
            val details = detailsByItemId[item.id]
            Row(
                Modifier.fillMaxWidth().clickable(enabled = details != null) { details?.let(viewModel::openReceivedItem) },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReceivedPicture(data.summary.transferId, details?.imageUrl.orEmpty(), viewModel, Modifier.size(56.dp))
                Text(details?.title.orEmpty(), fontWeight = FontWeight.SemiBold)
            }
        }
        if (items.isEmpty()) item { Text("No items match.") }
    }
}

/**
 * Detail view of one received item. It renders nothing unless both the collection contents and the
 * selected item are present.
 */
@Composable
fun ReceivedDetailScreen(state: CollectionUiState, padding: PaddingValues, viewModel: CollectionViewModel) {
    val contents = state.receivedContents ?: return
    val data = state.receivedItem ?: return
    // For comics, the title is split into series and issue parts; other types use the plain title.
    val comicParts = if (data.collectionType.equals("Comics", true)) {
        comicDisplayParts(CollectionItemMapping.toSummary(data))
    } else {
        null
    }
    // Fixed rows come first, in insertion order. data.fields then overwrite any fixed row with the
    // same name, keeping that row's position. Custom values are added only under names not already
    // used. Blank values are dropped last. For example, a field "Location" = "Shelf 2" replaces
    // the edit location, and an empty notes value produces no row.
    val rows = remember(data) {
        linkedMapOf(
            "Type" to data.collectionType,
            "Date added" to data.editValues.addedDate,
            "Location" to data.editValues.location,
            "Notes" to data.editValues.notes,
        ).also { it.putAll(data.fields) }
            .also { result ->
                data.editValues.customValues.forEach { (key, value) ->
                    result.putIfAbsent(key, value)
                }
            }
            .filterValues { it.isNotBlank() }.toList()
    }
    LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            SharedOwner(contents.summary)
            Text("Read-only shared copy", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            ReceivedPicture(contents.summary.transferId, data.imageUrl.orEmpty(), viewModel, Modifier.fillMaxWidth().heightIn(180.dp, 320.dp))
            Text(comicParts?.seriesTitle ?: data.title, fontSize = state.appearance.titleTextSize, fontWeight = FontWeight.Bold)
            comicParts?.issueNumber?.takeIf(String::isNotBlank)?.let {
                Text("#$it", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            // Joins only the markers that apply, for example "♥ Favorite · ★ 4". It shows an empty
            // line when none apply, and a rating of 0 or less is left out.
            Text(listOfNotNull(if (data.isFavorite) "♥ Favorite" else null, if (data.isWatched) "✓ Watched" else null, if (data.editValues.rating > 0) "★ ${data.editValues.rating}" else null).joinToString(" · "))
            if (data.description.isNotBlank()) Text(data.description)
        }
        // Row names come from map keys, so they are unique and safe to use as LazyColumn keys.
        items(rows, key = { it.first }) { (name, value) -> Column { Text(name, fontWeight = FontWeight.Bold); Text(value) } }
        // Episodes are looked up by item id. A missing entry becomes an empty list, so no Episodes
        // header is shown.
        val episodes = contents.episodes[data.id].orEmpty()
        if (episodes.isNotEmpty()) item { Text("Episodes", fontSize = state.appearance.headerTextSize, fontWeight = FontWeight.Bold) }
        items(episodes, key = { it.id }) { Text(it.toString()) }
    }
}

@Composable
private fun ReceivedPicture(transferId: String, url: String, viewModel: CollectionViewModel, modifier: Modifier) {
    // produceState restarts, with a fresh null value, whenever transferId or url changes. The
    // picture is loaded on the IO dispatcher, and a null result leaves the placeholder glyph in
    // place.
    val image = produceState<ImageBitmap?>(null, transferId, url) { value = withContext(Dispatchers.IO) { viewModel.loadPicture(transferId, url) } }.value
    Surface(modifier, shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.primaryContainer) {
        if (image != null) Image(image, "Shared collection picture", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else Box(contentAlignment = Alignment.Center) { Text("◇", color = MaterialTheme.colorScheme.primary) }
    }
}
