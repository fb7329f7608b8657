/*
 * Stores a collections library on disk as library.json plus an images folder, and offers reads,
 * edits, statistics, backups and collection shares over it. The public library reads and edits
 * hold lock and go through readState, which caches the parsed State. Edits change that cached
 * object in place, and writeState then replaces library.json atomically. Backups are zip archives
 * with Windows-style JSON files and pictures, and importBackup also accepts an Android
 * library.json. Outgoing shares are built in a temporary store and zipped by writeBackup; incoming
 * shares are unpacked and checked in staging folders, then copied into a snapshot.
 */
package com.collections.mobile.data

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls block with each element of the array in index order; getJSONObject throws if an element is
 * not an object.
 */
private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
    for (index in 0 until length()) block(getJSONObject(index))
}

/**
 * Copies every key of the object into a map and turns each value into a string through optString.
 * A null object gives an empty map, so a missing customValues or fields section reads as empty.
 */
private fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    val out = mutableMapOf<String, String>()
    keys().forEach { key -> out[key] = optString(key) }
    return out
}

/**
 * The private constructor takes the storage root and a flag for whether trial limits apply. Trial
 * stores start with no collections and run TrialLimits checks on create and import, while every
 * store built inside this class passes false.
 */
class LocalCollectionStore private constructor(
    private val root: File,
    private val isTrial: Boolean,
) {
    /**
     * library.json holds the whole library. writeState updates it through library.json.tmp, which
     * init and readState also treat as a recovery copy.
     */
    private val dataFile = File(root, "library.json")
    private val imageDirectory = File(root, "images")
    private val lock = Any()
    /**
     * The parsed library shared by the methods. The public methods read and change it in place
     * under lock, and writeState resets it to null when a save fails.
     */
    private var cachedState: State? = null

    /**
     * Stores under filesDir/local-collection-library and marks the store as trial, so a fresh
     * install begins with an empty library instead of the six built-in collections.
     */
    constructor(context: Context) : this(File(context.filesDir, "local-collection-library"), true)

    init {
        root.mkdirs()
        imageDirectory.mkdirs()
        synchronized(lock) {
            // Writes a starting library only when neither library.json nor a leftover temp file
            // exists. A temp file on its own is left for readState to check and move into place.
            if (!dataFile.exists() && !File(root, "library.json.tmp").exists()) writeState(defaultState())
        }
    }

    /**
     * Wraps exportRequestedShare for one collection and uses that collection's name as the share
     * name. getCollection throws for an unknown id before anything is written.
     */
    internal fun exportCollectionShare(
        collectionId: String,
        workDirectory: File,
        output: OutputStream,
        profile: SharingProfile = SharingProfile(),
        onProgress: (Int, String) -> Unit,
    ) {
        exportRequestedShare(
            listOf(CollectionShareRequest(collectionId)),
            workDirectory,
            output,
            profile,
            getCollection(collectionId).name,
            onProgress,
        )
    }

    /**
     * Holds lock for the whole export, so library edits wait until the archive is written. The
     * nested getCollection, getItems and getItem calls take the same lock again, which the JVM's
     * reentrant monitors allow.
     */
    internal fun exportRequestedShare(
        requests: List<CollectionShareRequest>,
        workDirectory: File,
        output: OutputStream,
        profile: SharingProfile,
        name: String,
        onProgress: (Int, String) -> Unit,
    ) = synchronized(lock) {
        // Each request becomes one source. Its collection id is made share-stable by
        // sharingCollectionId, and its itemCount equals the number of selected summaries, so the
        // completeness check in exportShareSources passes for partial selections.
        val sources = requests.map { request ->
            val collection = getCollection(request.collectionId)
            val summaries = selectSharedItems(getItems(request.collectionId), request.itemIds)
            // getItem and getEpisodes are bound to the request's collection, and getImage reads
            // from this store's images folder.
            CollectionShareSource(
                collection.copy(id = sharingCollectionId(collection.id), itemCount = summaries.size),
                summaries,
                { getItem(request.collectionId, it) },
                { getEpisodes(request.collectionId, it) },
                ::getImage,
            )
        }
        // exportShareSources builds its own temporary store under workDirectory, so this library's
        // files are only read here.
        exportShareSources(workDirectory, sources, output, profile, name, onProgress)
    }

    // Ids that are not UUIDs (such as the built-in collections) are mapped to a UUID derived from
    // a per-installation origin id, so they stay stable between shares but differ between devices.
    private fun sharingCollectionId(id: String): String =
        runCatching { UUID.fromString(id).toString() }.getOrElse {
            // The origin id file sits in the store root. It is created on first use and reused for
            // every later share from this store.
            val originFile = File(root, "share-origin-id")
            if (!originFile.exists()) {
                val temp = File(root, "share-origin-id.tmp")
                try {
                    FileOutputStream(temp).use { stream ->
                        stream.write(UUID.randomUUID().toString().toByteArray())
                        // Syncing before the move ensures the renamed file already holds the full
                        // id.
                        stream.fd.sync()
                    }
                    // Because the move is atomic, a reader sees either no origin file or a
                    // complete one.
                    Files.move(temp.toPath(), originFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    // After a successful move the temp path no longer exists, so this delete only
                    // cleans up after a failed write or move.
                    temp.delete()
                }
            }
            // A damaged origin file makes UUID.fromString throw, which fails the share rather than
            // producing an unrelated id.
            val originId = UUID.fromString(originFile.readText().trim())
            // nameUUIDFromBytes gives a name-based UUID, so the same origin id and collection id,
            // for example local-movies, always map to the same result.
            UUID.nameUUIDFromBytes("Collections:share:$originId:$id".toByteArray()).toString()
        }

    /**
     * Unpacks a received share into a fresh staging folder under this store's root and checks it
     * before returning. On success the caller owns the folder through SharedCollection.close; on
     * any failure the folder is deleted and the error rethrown.
     */
    private fun readCollectionShare(input: InputStream, onProgress: (Int, String) -> Unit): SharedCollection {
        // A random folder name keeps concurrent or leftover receives from sharing files.
        val staging = File(root, ".share-${UUID.randomUUID()}")
        staging.mkdirs()
        try {
            // The files read below from staging are expected to come from this extraction. Its
            // progress is mapped into the range 10 to 50: a reported 75 becomes 75 * 40 / 75 + 10
            // = 50, and 0 becomes 10.
            CollectionShareArchive.extract(input, staging) { progress, message ->
                onProgress(progress * 40 / 75 + 10, message)
            }
            onProgress(50, "Reading received items…")
            // collection-share.json is the manifest that writeBackup adds when sharedCollection is
            // true; without it this read throws.
            val manifest = JSONObject(File(staging, "collection-share.json").readText())
            val senderProfile = manifest.optJSONObject("senderProfile")?.let { SharingProfile.fromJson(it) }
                ?: SharingProfile()
            // A manifest that names sharedBy must match the sender profile's name. A manifest
            // without sharedBy skips this check.
            require(!manifest.has("sharedBy") || manifest.getString("sharedBy") == senderProfile.name) {
                "The shared collection has inconsistent sender information."
            }
            val snapshot = File(staging, "snapshot")
            snapshot.mkdirs()
            // The library is copied into snapshot/library.json before a store is opened on
            // snapshot, because that store's init would otherwise write a default library there.
            File(staging, "shared-library.json").copyTo(File(snapshot, "library.json"))
            // Reject a malformed structure up front; parseState tolerates missing parts.
            val snapshotJson = JSONObject(File(snapshot, "library.json").readText())
            // getJSONArray throws when collections is missing, a case parseState would otherwise
            // fill with the six built-in collections.
            snapshotJson.getJSONArray("collections")
            val itemsJson = snapshotJson.getJSONObject("items")
            // Every value under items, and below under episodes, must be an array, or getJSONArray
            // throws.
            itemsJson.keys().forEach { itemsJson.getJSONArray(it) }
            val episodesJson = snapshotJson.getJSONObject("episodes")
            episodesJson.keys().forEach { episodesJson.getJSONArray(it) }
            // A non-trial store over snapshot parses the library with the same rules as local
            // data, and its init creates snapshot/images.
            val state = LocalCollectionStore(snapshot, false).readState()
            onProgress(50, "Checking received collections…")
            require(state.collections.isNotEmpty()) { "The share contains no collections." }
            // Collection names must be unique ignoring case, the same rule createCollection
            // applies.
            require(state.collections.map { it.name.lowercase() }.distinct().size == state.collections.size) {
                "The share contains duplicate collection names."
            }
            // Every collection needs an items entry, even an empty one, and no items entry may
            // name an unknown collection; exportShareSources always adds an entry per collection.
            require(state.items.keys == state.collections.map { it.id }.toSet()) {
                "The share has missing or unrelated items."
            }
            val itemCount = state.items.values.sumOf { it.size }
            val episodeCount = state.episodes.values.sumOf { it.size }
            // backup-manifest.json carries the counts that writeBackup recorded, and comparing
            // them catches a snapshot that lost or gained records. For example, a share with 3
            // items and 10 episodes must report exactly those numbers.
            val counts = JSONObject(File(staging, "backup-manifest.json").readText())
            require(
                counts.getInt("collections") == state.collections.size &&
                    counts.getInt("items") == itemCount &&
                    counts.getInt("episodes") == episodeCount,
            ) { "The share is incomplete. Its collection, item or episode counts do not match." }
            // ids is shared by collections, items and episodes, so an id reused across kinds also
            // counts as a duplicate. imageIds collects every picture that passed validateImage.
            val ids = linkedSetOf<String>()
            val imageIds = mutableListOf<String>()

            // Every id must be a canonical UUID and unique across the whole share.
            fun validateId(id: String) {
                // Comparing the round trip rejects ids that UUID.fromString accepts but prints
                // differently, such as ids with uppercase hex digits.
                val isCanonical = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
                require(isCanonical && ids.add(id)) { "The share has invalid or duplicate identifiers." }
            }

            // A picture reference must point at exactly one picture file in the archive.
            fun validateImage(imageUrl: String?, id: String) {
                require(imageUrl == null || imageUrl == "$imageScheme$id") {
                    "The share has an invalid picture reference."
                }
                if (imageUrl != null) {
                    // singleOrNull gives null when neither folder or both folders hold the file,
                    // and checkNotNull then throws IllegalStateException.
                    checkNotNull(
                        listOf(File(staging, "Images/$id.image"), File(staging, "EpisodeImages/$id.image"))
                            .singleOrNull { it.isFile },
                    ) { "A shared picture is missing or ambiguous." }
                    imageIds += id
                }
            }

            state.collections.forEach { validateId(it.id) }
            val itemEpisodeKeys = linkedSetOf<String>()
            // total is at least 1, so the progress division below cannot divide by zero when the
            // share holds collections but no items.
            val total = (itemCount + episodeCount).coerceAtLeast(1)
            var checked = 0
            state.collections.forEach { collection ->
                require(collection.name.isNotBlank() && collection.type.isNotBlank()) {
                    "A shared collection has no name or type."
                }
                // Items are checked per collection. Each must carry its collection's id, name and
                // type and have a non-blank title.
                state.items[collection.id].orEmpty().forEach { item ->
                    validateId(item.id)
                    require(
                        item.collectionId == collection.id &&
                            item.collectionName == collection.name &&
                            item.collectionType == collection.type &&
                            item.title.isNotBlank(),
                    ) { "The share contains an invalid item." }
                    // Progress runs from 50 to 74 over items and episodes. With a total of 40, the
                    // 20th record reports 20 * 24 / 40 + 50 = 62.
                    checked++
                    onProgress(checked * 24 / total + 50, "Checking item $checked of $total…")
                    validateImage(item.imageUrl, item.id)
                    // The item's episode key is recorded so the final check can reject episode
                    // lists whose key matches no item.
                    val key = episodeKey(collection.id, item.id)
                    itemEpisodeKeys += key
                    val episodes = state.episodes[key].orEmpty()
                    // Only a collection of type Series, matched ignoring case, may have episodes.
                    require(collection.type.equals("Series", true) || episodes.isEmpty()) {
                        "The share has episodes without a matching series."
                    }
                    // Within one item, each pair of season and episode numbers may appear only
                    // once.
                    require(episodes.map { it.seasonNumber to it.episodeNumber }.distinct().size == episodes.size) {
                        "The share contains duplicate episodes."
                    }
                    episodes.forEach { episode ->
                        validateId(episode.id)
                        validateImage(episode.imageUrl, episode.id)
                        checked++
                        onProgress(checked * 24 / total + 50, "Checking items and episodes: $checked of $total…")
                    }
                }
            }
            // Any episode key not collected while walking the items has no owning item in the
            // share.
            require(state.episodes.keys.all { it in itemEpisodeKeys }) {
                "The share has episodes without a matching item."
            }
            // The share name comes from the manifest; failing that, from the only collection's
            // name; failing that, from My collection when several collections were shared.
            val name = manifest.optString("name").ifBlank {
                state.collections.singleOrNull()?.name ?: "My collection"
            }
            require(name.length <= 200) { "The shared collection name is too long." }
            onProgress(75, "Received collection verified")
            // Ownership of staging passes to the returned SharedCollection, whose close deletes
            // it.
            return SharedCollection(staging, name, state.collections, itemCount, episodeCount, imageIds, senderProfile)
        } catch (exception: Throwable) {
            staging.deleteRecursively()
            throw exception
        }
    }

    /**
     * Item counts are computed from the items lists on each call, because stored collections
     * always parse with itemCount 0.
     */
    fun getCollections(): List<CollectionSummary> = synchronized(lock) {
        val state = readState()
        state.collections.map { collection -> collection.toSummary(state.items[collection.id].orEmpty().size) }
    }

    /**
     * Throws IllegalStateException for an unknown id. The returned copy carries the current item
     * count.
     */
    fun getCollection(collectionId: String): CollectionDetails = synchronized(lock) {
        val state = readState()
        val collection = state.collections.firstOrNull { it.id == collectionId }
            ?: throw IllegalStateException("Collection not found.")
        collection.copy(itemCount = state.items[collectionId].orEmpty().size)
    }

    fun getItems(collectionId: String): List<CollectionItemSummary> = synchronized(lock) {
        // An unknown collection id gives an empty list rather than an error.
        readState().items[collectionId].orEmpty().map { CollectionItemMapping.toSummary(it) }
    }

    /**
     * Builds per-collection totals from the cached state. Runtime comes from episode runtimes for
     * Series, is 0 for Books and Comics, and comes from item runtimes for other types. Completion
     * counts watched episodes for Series and watched items for types that isMovieCollection
     * accepts.
     */
    fun getStatistics(): LibraryStatistics = synchronized(lock) {
        val state = readState()
        val collections = state.collections.map { collection ->
            val items = state.items[collection.id].orEmpty()
            // Looks up an item's episodes by the collectionId/itemId key; an item without episodes
            // gives an empty list.
            fun episodes(item: CollectionItemDetails) = state.episodes[episodeKey(collection.id, item.id)].orEmpty()
            val isSeries = collection.type.equals("Series", true)
            val isReading = collection.type.equals("Books", true) || collection.type.equals("Comics", true)
            val totalPages = if (isReading) {
                // The Pages custom value, whose key is matched ignoring case, is read up to its
                // first character that is neither a digit nor a space, and the spaces are then
                // dropped. For example, "1 200 pages" becomes 1200, while a value starting with a
                // letter yields no digits and counts as 0.
                items.sumOf { item ->
                    item.editValues.customValues.entries
                        .firstOrNull { it.key.equals("Pages", true) }
                        ?.value
                        ?.takeWhile { it.isDigit() || it.isWhitespace() }
                        ?.filter(Char::isDigit)
                        ?.toLongOrNull() ?: 0L
                }
            } else 0L
            val runtime = when {
                // Negative runtimes are clamped to 0 before summing, so one bad value cannot lower
                // a total.
                isSeries -> items.sumOf { item -> episodes(item).sumOf { it.runtimeMinutes.coerceAtLeast(0).toLong() } }
                isReading -> 0L
                else -> items.sumOf { it.editValues.runtimeMinutes.coerceAtLeast(0).toLong() }
            }
            val completed = if (isSeries) {
                items.sumOf { item -> episodes(item).count { it.isWatched } }
            } else if (isMovieCollection(collection.type)) {
                items.count { it.isWatched }
            } else 0
            val completedRuntime = if (isSeries) {
                items.sumOf { item -> episodes(item).filter { it.isWatched }.sumOf { it.runtimeMinutes.coerceAtLeast(0).toLong() } }
            } else if (isMovieCollection(collection.type)) {
                items.filter { it.isWatched }.sumOf { it.editValues.runtimeMinutes.coerceAtLeast(0).toLong() }
            } else 0L
            // The first item is the one with the lowest positive year, with ties broken by
            // lowercase title. Items with year 0 or less are ignored, and a collection without any
            // such item gives a null title and year.
            val firstItem = items
                .filter { it.editValues.year > 0 }
                .minWithOrNull(
                    compareBy<CollectionItemDetails> { it.editValues.year }
                        .thenBy { it.title.lowercase() },
                )
            CollectionStatistics(
                collection.id,
                collection.name,
                collection.type,
                items.size,
                runtime,
                totalPages,
                completed,
                completedRuntime,
                firstItem?.title,
                firstItem?.editValues?.year,
            )
        }.sortedBy { it.name.lowercase() }
        // The statistics list is sorted by lowercase collection name before being returned
        // together with the absolute path of library.json.
        LibraryStatistics(dataFile.absolutePath, collections)
    }

    /**
     * Looks only inside the given collection, so the same item id in another collection is not
     * found.
     */
    fun getItem(collectionId: String, itemId: String): CollectionItemDetails = synchronized(lock) {
        readState().items[collectionId].orEmpty().firstOrNull { it.id == itemId }
            ?: throw IllegalStateException("Item not found.")
    }

    /**
     * Episodes are returned sorted by season number and then episode number, whatever their stored
     * order.
     */
    fun getEpisodes(collectionId: String, itemId: String): List<SeriesEpisode> = synchronized(lock) {
        readState().episodes[episodeKey(collectionId, itemId)].orEmpty()
            .sortedWith(compareBy(SeriesEpisode::seasonNumber, SeriesEpisode::episodeNumber))
    }

    fun createCollection(definition: NewCollectionDefinition): CollectionDetails = synchronized(lock) {
        val state = readState()
        // Trial stores consult TrialLimits with the current collection count before anything is
        // validated or written.
        if (isTrial) TrialLimits.checkNewCollection(state.collections.size)
        val name = definition.name.trim()
        if (name.isBlank()) throw IllegalArgumentException("Enter a collection name.")
        // The duplicate check runs on the trimmed name and ignores case, so "Movies " clashes with
        // an existing collection named movies.
        if (state.collections.any { it.name.equals(name, true) }) throw IllegalArgumentException("A collection named '$name' already exists.")
        // A blank type becomes Custom, which collectionAppearance gives its fallback icon and
        // colour.
        val type = definition.type.trim().ifBlank { "Custom" }
        val (icon, accent) = collectionAppearance(type)
        // Fields with blank names are dropped; of duplicates by trimmed lowercase name only the
        // first is kept; names are trimmed; and negative lengths become 0. For example, the fields
        // " Pages", "pages" and "" leave one field named Pages.
        val fields = definition.fields
            .filter { it.name.isNotBlank() }
            .distinctBy { it.name.trim().lowercase() }
            .map { it.copy(name = it.name.trim(), length = it.length.coerceAtLeast(0)) }
            .toMutableList()
        // A DVD collection, matched ignoring case, gets a Barcode field in first place unless a
        // field of that name was supplied.
        if (type.equals("DVD", true) && fields.none { it.name.equals("Barcode", true) })
            fields.add(0, CollectionFieldDefinition("Barcode", 14, false))
        // Categories are trimmed, empty ones are dropped, and case-insensitive duplicates collapse
        // to the first spelling.
        val collection = CollectionDetails(
            id = UUID.randomUUID().toString(),
            name = name,
            type = type,
            icon = icon,
            accentColor = accent,
            itemCount = 0,
            fields = fields,
            categories = definition.categories.map(String::trim)
                .filter(String::isNotEmpty)
                .distinctBy { it.lowercase() },
        )
        state.collections += collection
        // An empty items entry is stored at once so the collection has an items key, which share
        // validation requires.
        state.items[collection.id] = mutableListOf()
        writeState(state)
        collection
    }

    /**
     * Returns false for an unknown id without writing. Otherwise it removes the collection's
     * items, their picture files and every episode list whose key starts with the collection id
     * and a slash, then saves.
     */
    fun deleteCollection(collectionId: String): Boolean = synchronized(lock) {
        val state = readState()
        val collection = state.collections.firstOrNull { it.id == collectionId } ?: return@synchronized false
        state.items.remove(collectionId).orEmpty().forEach { imageFile(it.id).delete() }
        state.episodes.keys.filter { it.startsWith("$collectionId/") }.forEach(state.episodes::remove)
        state.collections.remove(collection)
        writeState(state)
        true
    }

    /**
     * Returns false if either the collection or the item is unknown. Otherwise the item, its
     * episode list and its picture file are removed before saving.
     */
    fun deleteItem(collectionId: String, itemId: String): Boolean = synchronized(lock) {
        val state = readState()
        val items = state.items[collectionId] ?: return@synchronized false
        val item = items.firstOrNull { it.id == itemId } ?: return@synchronized false
        items.remove(item)
        state.episodes.remove(episodeKey(collectionId, itemId))
        imageFile(itemId).delete()
        writeState(state)
        true
    }

    /**
     * The collection lookup, TrialLimits and CollectionItemMapping.ensureNoDuplicate all run
     * before a picture or the state is written. The picture is then saved under the new id before
     * the item is added.
     */
    fun createItem(collectionId: String, item: NewCollectionItem, image: PreparedImage?): CollectionItemDetails = synchronized(lock) {
        val state = readState()
        val collection = state.collections.firstOrNull { it.id == collectionId }
            ?: throw IllegalStateException("Collection not found.")
        // getOrPut creates an items list for a collection that has none, so data without an entry
        // still accepts items.
        val items = state.items.getOrPut(collectionId) { mutableListOf() }
        if (isTrial) TrialLimits.checkNewItem(state.collections.size, items.size)
        CollectionItemMapping.ensureNoDuplicate(items, item)
        val itemId = UUID.randomUUID().toString()
        val imageUrl = image?.let { saveImage(itemId, it) }
        val details = CollectionItemMapping.makeDetails(
            collection,
            itemId,
            item.copy(addedDate = CollectionItemMapping.stampAddedDate(item.addedDate)),
            imageUrl,
        )
        items += details
        writeState(state)
        details
    }

    fun updateItem(collectionId: String, itemId: String, item: NewCollectionItem, image: PreparedImage?): CollectionItemDetails = synchronized(lock) {
        val state = readState()
        val collection = state.collections.firstOrNull { it.id == collectionId }
            ?: throw IllegalStateException("Collection not found.")
        val items = state.items.getOrPut(collectionId) { mutableListOf() }
        val index = items.indexOfFirst { it.id == itemId }
        // An unknown collection or item throws IllegalStateException before any picture changes.
        if (index < 0) throw IllegalStateException("Item not found.")
        CollectionItemMapping.ensureNoDuplicate(items, item, itemId)
        // The picture URL is chosen in this order: a new picture replaces the file under the same
        // id; otherwise removeImage deletes the file and clears the URL; otherwise the existing
        // URL is kept.
        val imageUrl = image?.let { saveImage(itemId, it) }
            ?: if (item.removeImage) {
                imageFile(itemId).delete()
                null
            } else items[index].imageUrl
        // The stored added date is merged with the submitted one through
        // CollectionItemMapping.mergeAddedDate. The item keeps its id and its position in the
        // list.
        val details = CollectionItemMapping.makeDetails(
            collection,
            itemId,
            item.copy(addedDate = CollectionItemMapping.mergeAddedDate(items[index].editValues.addedDate, item.addedDate)),
            imageUrl,
        )
        items[index] = details
        writeState(state)
        details
    }

    /**
     * Only the isWatched flag changes; an unknown collection or item throws IllegalStateException.
     */
    fun setItemWatched(collectionId: String, itemId: String, isWatched: Boolean): CollectionItemDetails = synchronized(lock) {
        val state = readState()
        val items = state.items[collectionId] ?: throw IllegalStateException("Collection not found.")
        val index = items.indexOfFirst { it.id == itemId }
        if (index < 0) throw IllegalStateException("Item not found.")
        val updated = items[index].copy(isWatched = isWatched)
        items[index] = updated
        writeState(state)
        updated
    }

    /**
     * Throws the same Episode not found error whether the item has no episode list or the episode
     * id is missing from it.
     */
    fun setEpisodeWatched(collectionId: String, itemId: String, episodeId: String, isWatched: Boolean): SeriesEpisode = synchronized(lock) {
        val state = readState()
        val episodes = state.episodes[episodeKey(collectionId, itemId)] ?: throw IllegalStateException("Episode not found.")
        val index = episodes.indexOfFirst { it.id == episodeId }
        if (index < 0) throw IllegalStateException("Episode not found.")
        val updated = episodes[index].copy(isWatched = isWatched)
        episodes[index] = updated
        writeState(state)
        updated
    }

    /**
     * Returns null for URLs outside the local-image scheme, or when the picture file does not
     * exist.
     */
    fun getImage(relativeUrl: String): ByteArray? = synchronized(lock) {
        val id = localImageId(relativeUrl) ?: return null
        imageFile(id).takeIf { it.exists() }?.readBytes()
    }

    fun hasImage(relativeUrl: String): Boolean = synchronized(lock) {
        // The == true comparison turns a null id into false.
        localImageId(relativeUrl)?.let { imageFile(it).exists() } == true
    }

    /**
     * Counts every file below the root, including pictures and any staging folders, but not the
     * temp file a save may be writing. This method does not take lock.
     */
    fun diskUsageBytes(): Long = root.walkTopDown()
        .filter { it.isFile && it.name != "library.json.tmp" }
        .sumOf { it.length() }

    /**
     * A plain backup uses a default SharingProfile and leaves out the share entries.
     */
    fun exportBackup(output: OutputStream, onProgress: (Int, String) -> Unit) {
        writeBackup(output, false, SharingProfile(), onProgress = onProgress)
    }

    /**
     * Writes one zip to output and closes output when done, because ZipOutputStream.use closes the
     * wrapped stream. Share archives start with collection-share.json and shared-library.json.
     * Every archive then holds backup-manifest.json, the three Windows-style JSON files, and the
     * pictures under Images/ and EpisodeImages/.
     */
    private fun writeBackup(
        output: OutputStream,
        sharedCollection: Boolean,
        profile: SharingProfile,
        shareName: String = "",
        onProgress: (Int, String) -> Unit,
    ) = synchronized(lock) {
        val state = readState()
        // The JSON bodies are built before writing so their sizes can be counted into totalBytes
        // for progress.
        val collectionsJson = windowsDefinitionsJson(state).toString(2).toByteArray()
        val itemsJson = windowsItemsJson(state).toString(2).toByteArray()
        val episodesJson = windowsEpisodesJson(state).toString(2).toByteArray()
        // Only pictures whose files exist are included. Each is named after the record's
        // windowsGuid, which matches the ImagePath written in the JSON.
        val itemImages = state.items.values.flatten().mapNotNull { item ->
            imageFile(item.id).takeIf { it.isFile }?.let { windowsGuid("item", item.id) to it }
        }
        val episodeImages = state.episodes.values.flatten().mapNotNull { episode ->
            imageFile(episode.id).takeIf { it.isFile }?.let { windowsGuid("episode", episode.id) to it }
        }
        // totalBytes covers the three JSON bodies and all picture bytes, with a minimum of 1. For
        // example, with 600 JSON bytes and 400 picture bytes, 500 bytes written reports 50.
        val totalBytes = (collectionsJson.size + itemsJson.size + episodesJson.size +
            itemImages.sumOf { it.second.length() } + episodeImages.sumOf { it.second.length() })
            .coerceAtLeast(1L)
        var writtenBytes = 0L
        // Streams in 64 KiB chunks and reports progress after each chunk, capped at 99 so that 100
        // is only reported once the zip is closed.
        fun copy(input: InputStream, stream: ZipOutputStream) {
            val bytes = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(bytes)
                if (read < 0) break
                stream.write(bytes, 0, read)
                writtenBytes += read
                onProgress(
                    ((writtenBytes * 100) / totalBytes).toInt().coerceIn(0, 99),
                    "Creating backup…",
                )
            }
        }
        fun writeJson(stream: ZipOutputStream, name: String, bytes: ByteArray) {
            stream.putNextEntry(ZipEntry(name))
            stream.write(bytes)
            stream.closeEntry()
            writtenBytes += bytes.size
            // The share entries add to writtenBytes without being part of totalBytes, and the cap
            // at 99 keeps progress in range anyway.
            onProgress(((writtenBytes * 100) / totalBytes).toInt().coerceIn(0, 99), "Creating compatible backup…")
        }

        ZipOutputStream(output.buffered()).use { stream ->
            if (sharedCollection) {
                writeJson(stream, "collection-share.json", JSONObject()
                    .put("format", "Collections direct share")
                    .put("version", 1)
                    .put("name", shareName)
                    .put("sharedBy", profile.validated().name)
                    .put("senderProfile", profile.toJson())
                    .toString()
                    .toByteArray())
                // shared-library.json uses the store's own JSON format, which readCollectionShare
                // copies into its snapshot.
                writeJson(stream, "shared-library.json", serializeState(state).toString().toByteArray())
            }
            // backup-manifest.json records the item, collection and episode counts that
            // readCollectionShare compares against the shared library.
            stream.putNextEntry(ZipEntry("backup-manifest.json"))
            stream.write(JSONObject()
                .put("format", "Collections backup")
                .put("version", 1)
                .put("createdUtc", Instant.now().toString())
                .put("items", state.items.values.sumOf { it.size })
                .put("collections", state.collections.size)
                .put("episodes", state.episodes.values.sumOf { it.size })
                .toString()
                .toByteArray())
            stream.closeEntry()
            writeJson(stream, "collection-definitions.json", collectionsJson)
            writeJson(stream, "collection.json", itemsJson)
            writeJson(stream, "episodes.json", episodesJson)
            itemImages.forEach { (id, file) ->
                stream.putNextEntry(ZipEntry("Images/$id.image"))
                file.inputStream().use { copy(it, stream) }
                stream.closeEntry()
            }
            episodeImages.forEach { (id, file) ->
                stream.putNextEntry(ZipEntry("EpisodeImages/$id.image"))
                file.inputStream().use { copy(it, stream) }
                stream.closeEntry()
            }
        }
        // Reported after use returns, so 100 means the archive is fully written and closed.
        onProgress(100, "Backup complete")
    }

    /**
     * Writes the collection definitions in the Windows-style layout with PascalCase keys. Ids pass
     * through windowsGuid, so built-in ids such as local-movies become UUIDs.
     */
    private fun windowsDefinitionsJson(state: State) = JSONArray().apply {
        state.collections.forEach { collection ->
            put(JSONObject().apply {
                put("Id", windowsGuid("collection", collection.id))
                put("Name", collection.name)
                put("Type", collection.type)
                put("Fields", JSONArray().apply {
                    collection.fields.forEach { field ->
                        put(JSONObject().apply {
                            put("Name", field.name)
                            put("Length", field.length)
                            put("Multiline", field.multiline)
                        })
                    }
                })
                put("Categories", JSONArray(collection.categories))
            })
        }
    }

    /**
     * Items are written collection by collection. Category holds the collection type and
     * CollectionName holds its name; parseWindowsBackup uses these to match items back to
     * definitions.
     */
    private fun windowsItemsJson(state: State) = JSONArray().apply {
        state.collections.forEach { collection ->
            state.items[collection.id].orEmpty().forEach { item ->
                val values = item.editValues
                val id = windowsGuid("item", item.id)
                // ImagePath names the guid-based picture only when the picture file exists;
                // otherwise it is an empty string.
                val imagePath = imageFile(item.id).takeIf { it.isFile }?.let { "$id.image" }.orEmpty()
                put(JSONObject().apply {
                    put("Id", id)
                    put("Title", item.title)
                    put("Category", collection.type)
                    put("CollectionName", collection.name)
                    put("ItemCategory", values.itemCategory)
                    put("CustomValues", JSONObject(values.customValues))
                    put("Creator", values.creator)
                    put("Year", values.year)
                    put("Genre", values.genre)
                    put("Actors", values.actors)
                    put("ImdbId", values.imdbId)
                    put("RuntimeMinutes", values.runtimeMinutes)
                    put("Rating", values.rating)
                    put("Seasons", values.seasons)
                    put("TotalEpisodes", values.totalEpisodes)
                    put("Network", values.network)
                    // A blank added date is written as JSON null rather than as an empty string.
                    put("AddedDate", values.addedDate.takeIf(String::isNotBlank) ?: JSONObject.NULL)
                    put("Location", values.location)
                    put("Description", item.description)
                    put("Notes", values.notes)
                    put("ImagePath", imagePath)
                    put("IsFavorite", item.isFavorite)
                    put("IsWatched", item.isWatched)
                })
            }
        }
    }

    /**
     * Episodes are flattened from all lists. The series item id is taken from the key after its
     * first slash and passed through windowsGuid, so it equals the Id that windowsItemsJson gave
     * that item.
     */
    private fun windowsEpisodesJson(state: State) = JSONArray().apply {
        state.episodes.forEach { (key, episodes) ->
            val itemId = key.substringAfter('/')
            episodes.forEach { episode ->
                val id = windowsGuid("episode", episode.id)
                val imagePath = imageFile(episode.id).takeIf { it.isFile }?.let { "$id.image" }.orEmpty()
                put(JSONObject().apply {
                    put("Id", id)
                    put("SeriesItemId", windowsGuid("item", itemId))
                    put("KodiEpisodeId", 0)
                    put("SeasonNumber", episode.seasonNumber)
                    put("EpisodeNumber", episode.episodeNumber)
                    put("Title", episode.title)
                    put("Description", episode.description)
                    put("RuntimeMinutes", episode.runtimeMinutes)
                    put("Rating", episode.rating)
                    put("AirDate", episode.airDate.takeIf(String::isNotBlank) ?: JSONObject.NULL)
                    put("Location", episode.location)
                    put("ImagePath", imagePath)
                    put("IsWatched", episode.isWatched)
                })
            }
        }
    }

    /**
     * Restores the whole library from a zip, replacing the current one. Everything is unpacked
     * into a random staging folder first. Live pictures and library.json change only after the
     * data has parsed and passed the trial limits, and the staging folder is deleted in every
     * case.
     */
    fun importBackup(input: InputStream, onProgress: (Int, String) -> Unit) = synchronized(lock) {
        val staging = File(root, ".restore-${UUID.randomUUID()}")
        val stagedLibrary = File(staging, "library.json")
        val stagedImages = File(staging, "images")
        val stagedWindowsItems = File(staging, "collection.json")
        val stagedWindowsDefinitions = File(staging, "collection-definitions.json")
        val stagedWindowsEpisodes = File(staging, "episodes.json")
        val stagedWindowsImages = File(staging, "windows-images")
        val stagedWindowsEpisodeImages = File(staging, "windows-episode-images")
        staging.mkdirs()
        stagedImages.mkdirs()
        stagedWindowsImages.mkdirs()
        stagedWindowsEpisodeImages.mkdirs()
        try {
            onProgress(5, "Reading backup…")
            ZipInputStream(input.buffered()).use { stream ->
                var entry = stream.nextEntry
                var entries = 0
                while (entry != null) {
                    // Backslash separators are turned into slashes, so archives written with
                    // Windows paths match the same names.
                    val name = entry.name.replace('\\', '/')
                    // library.json and images/ are matched case-sensitively as the Android layout.
                    // The Windows-style JSON file names are matched ignoring case, while the
                    // Images/ and EpisodeImages/ prefixes are case-sensitive. All other entries
                    // are skipped.
                    when {
                        !entry.isDirectory && name == "library.json" ->
                            FileOutputStream(stagedLibrary).use { stream.copyTo(it) }
                        !entry.isDirectory && name.startsWith("images/") -> {
                            val imageName = name.removePrefix("images/")
                            // A blank name, or one containing a further slash, is rejected so each
                            // picture lands directly in the staged images folder.
                            if (imageName.isBlank() || imageName.contains('/')) {
                                throw IllegalArgumentException("The backup contains an invalid image path.")
                            }
                            FileOutputStream(File(stagedImages, imageName)).use { stream.copyTo(it) }
                        }
                        !entry.isDirectory && name.equals("collection.json", true) ->
                            FileOutputStream(stagedWindowsItems).use { stream.copyTo(it) }
                        !entry.isDirectory && name.equals("collection-definitions.json", true) ->
                            FileOutputStream(stagedWindowsDefinitions).use { stream.copyTo(it) }
                        !entry.isDirectory && name.equals("episodes.json", true) ->
                            FileOutputStream(stagedWindowsEpisodes).use { stream.copyTo(it) }
                        !entry.isDirectory && name.startsWith("Images/") ->
                            extractBackupImage(stream, name, "Images/", stagedWindowsImages)
                        !entry.isDirectory && name.startsWith("EpisodeImages/") ->
                            extractBackupImage(stream, name, "EpisodeImages/", stagedWindowsEpisodeImages)
                    }
                    stream.closeEntry()
                    // Progress is 10 plus the number of entries read, capped at 75; the third
                    // entry reports 13.
                    entries++
                    onProgress((10 + entries).coerceAtMost(75), "Reading backup…")
                    entry = stream.nextEntry
                }
            }
            // An Android library.json takes precedence. The Windows files are used only when it is
            // absent, and then both definitions and items must exist while episodes are optional.
            val state = if (stagedLibrary.exists()) {
                parseState(JSONObject(stagedLibrary.readText()))
            } else {
                if (!stagedWindowsItems.exists() || !stagedWindowsDefinitions.exists()) {
                    throw IllegalStateException("This backup contains neither an Android local database nor a Windows Collections database.")
                }
                parseWindowsBackup(
                    definitionsFile = stagedWindowsDefinitions,
                    itemsFile = stagedWindowsItems,
                    episodesFile = stagedWindowsEpisodes.takeIf(File::exists),
                    windowsImages = stagedWindowsImages,
                    windowsEpisodeImages = stagedWindowsEpisodeImages,
                    restoredImages = stagedImages,
                )
            }
            // Trial stores check the restored collection count and the item count of each list
            // before any live file changes.
            if (isTrial) {
                TrialLimits.checkImport(
                    state.collections.size,
                    state.items.values.map(MutableList<CollectionItemDetails>::size),
                )
            }
            onProgress(80, "Restoring images…")
            // All existing pictures are deleted and replaced by the staged ones, so pictures of
            // records not in the backup disappear.
            imageDirectory.listFiles()?.filter(File::isFile)?.forEach(File::delete)
            stagedImages.listFiles()?.filter(File::isFile)?.forEach {
                it.copyTo(File(imageDirectory, it.name), overwrite = true)
            }
            onProgress(95, "Restoring database…")
            // writeState saves the restored state and also installs it as the cache.
            writeState(state)
            onProgress(100, "Database restored")
        } finally {
            staging.deleteRecursively()
        }
    }

    /**
     * Applies the same path rule as the images/ case: the part after the prefix must be a
     * non-blank plain file name.
     */
    private fun extractBackupImage(archive: ZipInputStream, normalizedName: String, prefix: String, destination: File) {
        val imageName = normalizedName.removePrefix(prefix)
        if (imageName.isBlank() || imageName.contains('/')) {
            throw IllegalArgumentException("The backup contains an invalid image path.")
        }
        FileOutputStream(File(destination, imageName)).use { archive.copyTo(it) }
    }

    /**
     * Converts the Windows-style JSON files into a State, copying each referenced picture into
     * restoredImages under the record's id and pointing its URL there. Items keep their backup Id
     * as their local id, so episodes can be joined to items through SeriesItemId.
     */
    private fun parseWindowsBackup(
        definitionsFile: File,
        itemsFile: File,
        episodesFile: File?,
        windowsImages: File,
        windowsEpisodeImages: File,
        restoredImages: File,
    ): State {
        val definitions = JSONArray(definitionsFile.readText())
        val collections = (0 until definitions.length()).map { index ->
            val value = definitions.getJSONObject(index)
            // A missing or blank Type becomes Custom, and a missing Id below gets a random UUID.
            val type = value.optString("Type").ifBlank { "Custom" }
            val (icon, accent) = collectionAppearance(type)
            CollectionDetails(
                id = value.optString("Id").ifBlank { UUID.randomUUID().toString() },
                name = value.optString("Name"),
                type = type,
                icon = icon,
                accentColor = accent,
                itemCount = 0,
                fields = value.optJSONArray("Fields")?.let { fields ->
                    (0 until fields.length()).mapNotNull { fieldIndex ->
                        val field = fields.getJSONObject(fieldIndex)
                        // Fields without a name are skipped.
                        field.optString("Name").trim().takeIf(String::isNotBlank)?.let { name ->
                            CollectionFieldDefinition(
                                name = name,
                                length = field.optInt("Length"),
                                multiline = field.optBoolean("Multiline"),
                            )
                        }
                    }
                }.orEmpty(),
                categories = value.optJSONArray("Categories").let { categories ->
                    if (categories == null) emptyList() else (0 until categories.length()).mapNotNull {
                        categories.optString(it).trim().takeIf(String::isNotEmpty)
                    }
                },
            )
        }.toMutableList()
        val itemsArray = JSONArray(itemsFile.readText())
        // Item or episode records with no collection definitions at all are rejected rather than
        // dropped.
        if (collections.isEmpty() && (itemsArray.length() != 0 ||
                (episodesFile != null && JSONArray(episodesFile.readText()).length() != 0))) {
            throw IllegalArgumentException("The Windows backup contains records but no collection definitions.")
        }
        // Every defined collection starts with an empty item list, so collections without items
        // still get an items entry.
        val itemsByCollection = collections.associateBy { it.id }.mapValues { mutableListOf<CollectionItemDetails>() }.toMutableMap()
        val collectionIdsByWindowsItemId = mutableMapOf<String, String>()
        repeat(itemsArray.length()) { index ->
            val value = itemsArray.getJSONObject(index)
            // CollectionName, or Category when that is blank, is matched against definition names
            // ignoring case, and the first match wins. An item with no match aborts the whole
            // restore.
            val collectionName = value.optString("CollectionName").ifBlank { value.optString("Category") }
            val collection = collections.firstOrNull { it.name.equals(collectionName, true) }
                ?: throw IllegalStateException("The backup contains an item without a matching collection definition: $collectionName. Nothing has been restored.")
            val itemId = backupRecordId(value)
            val customValues = value.optJSONObject("CustomValues").toStringMap()
            val imagePath = value.optString("ImagePath")
            // The picture is looked up by the file name in ImagePath and copied into the staged
            // images as <itemId>.image; a missing file leaves the item without a picture.
            val imageUrl = findWindowsBackupImage(windowsImages, imagePath)?.let { source ->
                source.copyTo(File(restoredImages, "$itemId.image"), overwrite = true)
                "$imageScheme$itemId"
            }
            // Numeric values of 0 or less become empty strings, so a Year of 0 is stored as no
            // year rather than as 0.
            itemsByCollection.getOrPut(collection.id) { mutableListOf() } += CollectionItemMapping.makeDetails(
                collection,
                itemId,
                NewCollectionItem(
                    value.optString("Title"),
                    value.optString("ItemCategory"),
                    value.optString("Creator"),
                    value.optInt("Year").takeIf { it > 0 }?.toString().orEmpty(),
                    value.optString("Genre"),
                    value.optString("Actors"),
                    value.optString("ImdbId"),
                    value.optInt("RuntimeMinutes").takeIf { it > 0 }?.toString().orEmpty(),
                    value.optDouble("Rating").takeIf { it > 0 }?.toString().orEmpty(),
                    value.optInt("Seasons").takeIf { it > 0 }?.toString().orEmpty(),
                    value.optInt("TotalEpisodes").takeIf { it > 0 }?.toString().orEmpty(),
                    value.optString("Network"),
                    value.optString("AddedDate"),
                    value.optString("Location"),
                    value.optString("Description"),
                    value.optString("Notes"),
                    value.optBoolean("IsFavorite"),
                    value.optBoolean("IsWatched"),
                    false,
                    customValues,
                ),
                imageUrl,
            )
            // Records which collection owns each item id, so episodes can build their
            // collectionId/itemId key.
            collectionIdsByWindowsItemId[itemId] = collection.id
        }

        val episodes = mutableMapOf<String, MutableList<SeriesEpisode>>()
        if (episodesFile != null) {
            val episodesArray = JSONArray(episodesFile.readText())
            repeat(episodesArray.length()) { index ->
                val value = episodesArray.getJSONObject(index)
                val seriesWindowsId = value.optString("SeriesItemId")
                // An episode whose SeriesItemId matches no restored item aborts the restore.
                val seriesId = collectionIdsByWindowsItemId[seriesWindowsId]
                    ?: throw IllegalStateException("The backup contains an episode without a matching series item. Nothing has been restored.")
                val episodeId = backupRecordId(value)
                val imageUrl = findWindowsBackupImage(windowsEpisodeImages, value.optString("ImagePath"))?.let { source ->
                    source.copyTo(File(restoredImages, "$episodeId.image"), overwrite = true)
                    "$imageScheme$episodeId"
                }
                // airDate keeps only the part before T, dropping the time from a date-time value,
                // and a missing rating becomes 0.0.
                episodes.getOrPut(episodeKey(seriesId, seriesWindowsId)) { mutableListOf() } += SeriesEpisode(
                    id = episodeId,
                    seasonNumber = value.optInt("SeasonNumber"),
                    episodeNumber = value.optInt("EpisodeNumber"),
                    title = value.optString("Title"),
                    description = value.optString("Description"),
                    runtimeMinutes = value.optInt("RuntimeMinutes"),
                    rating = value.optDouble("Rating", 0.0),
                    isWatched = value.optBoolean("IsWatched"),
                    airDate = value.optString("AirDate").substringBefore('T'),
                    location = value.optString("Location"),
                    imageUrl = imageUrl,
                )
            }
        }
        return State(
            collections = collections,
            items = itemsByCollection,
            episodes = episodes,
        )
    }

    /**
     * Uses the record's Id, or a random UUID when it is blank. Ids containing a slash or backslash
     * are rejected because they become picture file names.
     */
    private fun backupRecordId(value: JSONObject): String {
        val id = value.optString("Id").ifBlank { UUID.randomUUID().toString() }
        if (id.contains('/') || id.contains('\\')) {
            throw IllegalArgumentException("The backup contains an invalid record identifier.")
        }
        return id
    }

    private fun findWindowsBackupImage(directory: File, storedPath: String): File? {
        // Keeps only the last path segment after either separator, so a\b\c.image and a/b/c.image
        // both look for c.image. A blank name or an absent file gives null.
        val fileName = storedPath.substringAfterLast('\\').substringAfterLast('/')
        return fileName.takeIf(String::isNotBlank)?.let { File(directory, it) }?.takeIf(File::isFile)
    }

    // Windows backups identify records by GUID; ids that are not UUIDs get a stable name-based one.
    private fun windowsGuid(kind: String, value: String): String {
        // The kind is part of the hashed name, so one non-UUID value yields different GUIDs for a
        // collection and an item. A UUID value is returned in canonical form whatever the kind.
        return runCatching { UUID.fromString(value).toString() }.getOrElse {
            UUID.nameUUIDFromBytes("Collections:$kind:$value".toByteArray()).toString()
        }
    }

    /**
     * Overwrites any picture already stored under this id and returns the local-image URL that
     * localImageId understands.
     */
    private fun saveImage(itemId: String, image: PreparedImage): String {
        imageFile(itemId).writeBytes(image.bytes)
        return "$imageScheme$itemId"
    }

    /**
     * Pictures of items and episodes share one folder, named only by record id.
     */
    private fun imageFile(itemId: String) = File(imageDirectory, "$itemId.image")

    private fun localImageId(value: String): String? {
        val id = value.removePrefix(imageScheme)
        return id.takeIf {
            value.startsWith(imageScheme) &&
                it.isNotBlank() &&
                '/' !in it &&
                '\\' !in it
        }
    }

    /**
     * Keys join the collection id and the item id with a slash. deleteCollection matches keys on
     * this prefix, and windowsEpisodesJson splits them at the first slash.
     */
    private fun episodeKey(collectionId: String, itemId: String) = "$collectionId/$itemId"

    private fun CollectionDetails.toSummary(count: Int) =
        CollectionSummary(id, name, type, icon, accentColor, count)

    /**
     * Trial stores start empty; other stores start with six built-in collections whose ids are not
     * UUIDs.
     */
    private fun defaultState() = State(
        collections = if (isTrial) mutableListOf() else mutableListOf(
            defaultCollection("local-movies", "Movies", "Movies", "▶", "#5D45D8"),
            defaultCollection("local-dvd", "DVD", "DVD", "▶", "#5D45D8"),
            defaultCollection("local-series", "Series", "Series", "▦", "#5468C8"),
            defaultCollection("local-books", "Books", "Books", "▤", "#9A5A9F"),
            defaultCollection("local-comics", "Comics", "Comics", "✦", "#C9785C"),
            defaultCollection("local-music", "Music", "Music", "♪", "#318C86"),
        ),
        items = mutableMapOf(),
        episodes = mutableMapOf(),
    )

    /**
     * Only the built-in type spelled exactly DVD receives the Barcode field.
     */
    private fun defaultCollection(id: String, name: String, type: String, icon: String, accent: String) =
        CollectionDetails(
            id = id,
            name = name,
            type = type,
            icon = icon,
            accentColor = accent,
            itemCount = 0,
            fields = if (type == "DVD") listOf(CollectionFieldDefinition("Barcode", 14, false)) else emptyList(),
            categories = emptyList(),
        )

    /**
     * Returns the cached State object itself, so callers' edits change the cache directly. Without
     * a cache it recovers an orphaned temp file, parses library.json and caches the result. Any
     * failure is rethrown as IOException and leaves the cache unset.
     */
    private fun readState(): State {
        cachedState?.let { return it }
        return try {
            val staging = File(root, "library.json.tmp")
            // A temp file without library.json means a save stopped before its move. Parsing the
            // temp file first ensures only valid JSON is promoted.
            if (!dataFile.exists() && staging.exists()) {
                parseState(JSONObject(staging.readText()))
                Files.move(staging.toPath(), dataFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            parseState(JSONObject(dataFile.readText()))
        } catch (exception: Exception) {
            throw IOException("The local library could not be read. Your existing database has not been changed.", exception)
        }.also { cachedState = it }
    }

    /**
     * Saves by writing a temp file, syncing it and atomically replacing library.json, then caches
     * the saved state. On failure the cache is cleared, so in-place edits made before the save are
     * dropped and the next read reloads the file.
     */
    private fun writeState(state: State) {
        root.mkdirs()
        val temp = File(root, "library.json.tmp")
        try {
            FileOutputStream(temp).use { stream ->
                stream.write(serializeState(state).toString().toByteArray())
                stream.fd.sync()
            }
            Files.move(
                temp.toPath(),
                dataFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            cachedState = state
        } catch (exception: Exception) {
            cachedState = null
            throw exception
        } finally {
            // Removes the temp file only when the move did not happen.
            temp.delete()
        }
    }

    /**
     * Items are keyed by collection id and episodes by collectionId/itemId, matching the maps in
     * State.
     */
    private fun serializeState(state: State) = JSONObject().apply {
        put("collections", JSONArray().apply { state.collections.forEach { put(it.collectionJson()) } })
        put("items", JSONObject().apply {
            state.items.forEach { (id, values) ->
                put(id, JSONArray().apply { values.forEach { put(it.itemJson()) } })
            }
        })
        put("episodes", JSONObject().apply {
            state.episodes.forEach { (id, values) ->
                put(id, JSONArray().apply { values.forEach { put(it.episodeJson()) } })
            }
        })
    }

    /**
     * items must be an object, and collections, when present, an array. A library without
     * collections gets the collections of defaultState, and missing required keys in a record
     * throw through getString.
     */
    private fun parseState(root: JSONObject): State {
        if (root.optJSONObject("items") == null) throw IllegalArgumentException("The local library is missing its items database.")
        if (root.has("collections") && root.optJSONArray("collections") == null) {
            throw IllegalArgumentException("The local library has invalid collection definitions.")
        }
        return State(
            collections = root.optJSONArray("collections")?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it).collectionDetails() }
            }?.toMutableList() ?: if (!root.has("collections")) defaultState().collections else mutableListOf(),
            items = root.optJSONObject("items")?.let { objects ->
                objects.keys().asSequence().associateWith { id ->
                    objects.optJSONArray(id)?.let { array ->
                        (0 until array.length()).map { array.getJSONObject(it).itemDetails() }
                    }.orEmpty().toMutableList()
                }.toMutableMap()
            } ?: mutableMapOf(),
            episodes = root.optJSONObject("episodes")?.let { objects ->
                objects.keys().asSequence().associateWith { id ->
                    objects.optJSONArray(id)?.let { array ->
                        (0 until array.length()).map { array.getJSONObject(it).toEpisode() }
                    }.orEmpty().toMutableList()
                }.toMutableMap()
            } ?: mutableMapOf(),
        )
    }

    /**
     * Picks the icon and accent for a type, ignoring case, with a fallback for any unlisted type
     * such as Custom.
     */
    private fun collectionAppearance(type: String): Pair<String, String> = when {
        isMovieCollection(type) -> "▶" to "#5D45D8"
        type.equals("Series", true) -> "▦" to "#5468C8"
        type.equals("Books", true) -> "▤" to "#9A5A9F"
        type.equals("Comics", true) -> "✦" to "#C9785C"
        type.equals("Music", true) -> "♪" to "#318C86"
        type.equals("Trading cards", true) -> "♠" to "#8B5CAA"
        type.equals("Stamps", true) -> "▣" to "#538E67"
        else -> "◆" to "#6F7A8E"
    }

    private fun CollectionDetails.collectionJson() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("icon", icon)
        .put("accentColor", accentColor)
        .put("fields", JSONArray().apply {
            fields.forEach { field -> put(JSONObject().apply {
                put("name", field.name)
                put("length", field.length)
                put("multiline", field.multiline)
            }) }
        })
        .put("categories", JSONArray(categories))

    /**
     * icon and accentColor default to the same fallback that collectionAppearance uses. itemCount
     * is always 0 here, because counts come from the items map when read.
     */
    private fun JSONObject.collectionDetails() = CollectionDetails(
        id = getString("id"),
        name = getString("name"),
        type = getString("type"),
        icon = optString("icon", "◆"),
        accentColor = optString("accentColor", "#6F7A8E"),
        itemCount = 0,
        fields = optJSONArray("fields")?.let { array ->
            (0 until array.length()).map {
                val value = array.getJSONObject(it)
                CollectionFieldDefinition(value.getString("name"), value.optInt("length"), value.optBoolean("multiline"))
            }
        }.orEmpty(),
        categories = optJSONArray("categories").let { array ->
            if (array == null) emptyList() else (0 until array.length()).mapNotNull {
                array.optString(it).trim().takeIf(String::isNotEmpty)
            }
        },
    )

    /**
     * org.json drops keys whose value is null, so an item without a picture has no imageUrl key
     * and reads back as null.
     */
    private fun CollectionItemDetails.itemJson() = JSONObject()
        .put("id", id)
        .put("collectionId", collectionId)
        .put("collectionName", collectionName)
        .put("collectionType", collectionType)
        .put("title", title)
        .put("subtitle", subtitle)
        .put("description", description)
        .put("isFavorite", isFavorite)
        .put("isWatched", isWatched)
        .put("imageUrl", imageUrl)
        .put("fields", JSONObject(fields))
        .put("editValues", editValues.editValuesJson())

    private fun CollectionItemEditValues.editValuesJson() = JSONObject()
        .put("itemCategory", itemCategory)
        .put("creator", creator)
        .put("year", year)
        .put("genre", genre)
        .put("actors", actors)
        .put("imdbId", imdbId)
        .put("runtimeMinutes", runtimeMinutes)
        .put("rating", rating)
        .put("seasons", seasons)
        .put("totalEpisodes", totalEpisodes)
        .put("network", network)
        .put("addedDate", addedDate)
        .put("location", location)
        .put("notes", notes)
        .put("customValues", JSONObject(customValues))

    /**
     * Required keys come through getString and throw when missing. The others default to empty
     * strings, false or 0; a blank imageUrl becomes null, and a missing rating reads as NaN
     * through optDouble.
     */
    private fun JSONObject.itemDetails(): CollectionItemDetails {
        val fields = optJSONObject("fields").toStringMap()
        val editValues = optJSONObject("editValues") ?: JSONObject()
        return CollectionItemDetails(
            id = getString("id"),
            collectionId = getString("collectionId"),
            collectionName = getString("collectionName"),
            collectionType = getString("collectionType"),
            title = getString("title"),
            subtitle = optString("subtitle"),
            description = optString("description"),
            isFavorite = optBoolean("isFavorite"),
            isWatched = optBoolean("isWatched"),
            imageUrl = optString("imageUrl").takeIf(String::isNotBlank),
            fields = fields,
            editValues = CollectionItemEditValues(
                itemCategory = editValues.optString("itemCategory"),
                creator = editValues.optString("creator"),
                year = editValues.optInt("year"),
                genre = editValues.optString("genre"),
                actors = editValues.optString("actors"),
                imdbId = editValues.optString("imdbId"),
                runtimeMinutes = editValues.optInt("runtimeMinutes"),
                rating = editValues.optDouble("rating"),
                seasons = editValues.optInt("seasons"),
                totalEpisodes = editValues.optInt("totalEpisodes"),
                network = editValues.optString("network"),
                addedDate = editValues.optString("addedDate"),
                location = editValues.optString("location"),
                notes = editValues.optString("notes"),
                customValues = editValues.optJSONObject("customValues").toStringMap(),
            ),
        )
    }

    private fun SeriesEpisode.episodeJson() = JSONObject()
        .put("id", id)
        .put("seasonNumber", seasonNumber)
        .put("episodeNumber", episodeNumber)
        .put("title", title)
        .put("description", description)
        .put("runtimeMinutes", runtimeMinutes)
        .put("rating", rating)
        .put("isWatched", isWatched)
        .put("airDate", airDate)
        .put("location", location)
        .put("imageUrl", imageUrl)

    /**
     * Missing numbers in an episode default to 0 and the rating to 0.0; a blank imageUrl becomes
     * null.
     */
    private fun JSONObject.toEpisode() = SeriesEpisode(
        id = getString("id"),
        seasonNumber = optInt("seasonNumber"),
        episodeNumber = optInt("episodeNumber"),
        title = optString("title"),
        description = optString("description"),
        runtimeMinutes = optInt("runtimeMinutes"),
        rating = optDouble("rating", 0.0),
        isWatched = optBoolean("isWatched"),
        airDate = optString("airDate"),
        location = optString("location"),
        imageUrl = optString("imageUrl").takeIf(String::isNotBlank),
    )

    /**
     * Holds a verified share's staging folder and its summary. Closing it deletes the folder, so
     * callers copy what they need while it is still open.
     */
    private class SharedCollection(
        val stagingDirectory: File,
        val name: String,
        val collections: List<CollectionDetails>,
        val itemCount: Int,
        val episodeCount: Int,
        val imageIds: List<String>,
        val senderProfile: SharingProfile,
    ) : Closeable {
        fun receipt() = CollectionTransferReceipt(
            name,
            itemCount,
            episodeCount,
            imageIds.size,
            senderProfile,
            collections.size,
        )

        override fun close() {
            stagingDirectory.deleteRecursively()
        }
    }

    /**
     * The mutable lists and maps let store methods edit the cached state in place before
     * writeState saves it.
     */
    private data class State(
        val collections: MutableList<CollectionDetails>,
        val items: MutableMap<String, MutableList<CollectionItemDetails>>,
        val episodes: MutableMap<String, MutableList<SeriesEpisode>>,
    )

    companion object {
        /**
         * The URL prefix that marks pictures stored in this store's images folder; the id after it
         * is the file name without .image.
         */
        private const val imageScheme = "local-image://"

        fun createForTesting(filesDirectory: File, isTrial: Boolean = false): LocalCollectionStore =
            LocalCollectionStore(File(filesDirectory, "local-collection-library"), isTrial)

        // Validates a received share in a throwaway store and reports what it contains.
        fun inspectCollectionShare(
            file: File,
            workDirectory: File,
            onProgress: (Int, String) -> Unit,
        ): CollectionTransferReceipt {
            val receiverDirectory = File(workDirectory, "received-test-${UUID.randomUUID()}")
            try {
                val store = LocalCollectionStore(receiverDirectory, false)
                // use closes the SharedCollection after the receipt is built, which deletes its
                // staging folder.
                return FileInputStream(file).use { input ->
                    store.readCollectionShare(input, onProgress).use { it.receipt() }
                }
            } finally {
                receiverDirectory.deleteRecursively()
            }
        }

        /**
         * Shares a collection whose items, episodes and pictures come from the given functions
         * rather than from a store.
         */
        fun exportCollectionShare(
            workDirectory: File,
            collection: CollectionDetails,
            summaries: List<CollectionItemSummary>,
            getItem: (String) -> CollectionItemDetails,
            getEpisodes: (String) -> List<SeriesEpisode>,
            getImage: (String) -> ByteArray?,
            output: OutputStream,
            profile: SharingProfile = SharingProfile(),
            onProgress: (Int, String) -> Unit,
        ) {
            exportShareSources(
                workDirectory,
                listOf(CollectionShareSource(collection, summaries, getItem, getEpisodes, getImage)),
                output,
                profile,
                collection.name,
                onProgress,
            )
        }

        /**
         * Copies every source into a temporary non-trial store under workDirectory, renaming
         * collections, items and episodes to windowsGuid ids and copying their pictures. It then
         * zips that store with writeBackup as a share. Progress spans 0 to 70 while items are
         * prepared and 70 to 100 while the archive is written.
         */
        fun exportShareSources(
            workDirectory: File,
            sources: List<CollectionShareSource>,
            output: OutputStream,
            profile: SharingProfile,
            shareName: String,
            onProgress: (Int, String) -> Unit,
        ) {
            require(sources.isNotEmpty()) { "There are no collections to share." }
            val staging = File(workDirectory, "share-${UUID.randomUUID()}")
            try {
                var prepared = 0
                // Constructing the store writes its default library, which writeState below
                // replaces.
                val store = LocalCollectionStore(staging, false)
                val collections = mutableListOf<CollectionDetails>()
                val items = linkedMapOf<String, MutableList<CollectionItemDetails>>()
                val episodes = linkedMapOf<String, MutableList<SeriesEpisode>>()
                // total is at least 1, so the preparation progress can divide by it even when no
                // summaries are given.
                val total = sources.sumOf { it.summaries.size }.coerceAtLeast(1)
                sources.forEach { source ->
                    fun copyImage(imageUrl: String?, id: String): String? {
                        if (imageUrl == null) return null
                        val bytes = checkNotNull(source.getImage(imageUrl)) {
                            "A collection picture is unavailable. Try again when the complete collection is available."
                        }
                        store.imageFile(id).writeBytes(bytes)
                        return "$imageScheme$id"
                    }

                    val collection = source.collection
                    // A source must list at least as many summaries as its collection's itemCount,
                    // so a partly loaded collection is not shared as if it were complete.
                    require(source.summaries.size >= collection.itemCount) {
                        "The complete collection is unavailable. Connect to the collection service and try again."
                    }
                    // Ids already in UUID form, such as those from sharingCollectionId, pass
                    // through windowsGuid unchanged.
                    val shared = collection.copy(id = store.windowsGuid("collection", collection.id))
                    collections += shared
                    val sharedItems = mutableListOf<CollectionItemDetails>()
                    items[shared.id] = sharedItems
                    source.summaries.forEach { summary ->
                        val progress = prepared * 70 / total
                        prepared++
                        onProgress(progress, "Preparing $prepared/$total: ${summary.title}")
                        val item = source.getItem(summary.id)
                        val itemId = store.windowsGuid("item", item.id)
                        // The copy takes the new id and collection id but keeps collectionName and
                        // collectionType, which readCollectionShare compares against the
                        // collection.
                        sharedItems += item.copy(
                            id = itemId,
                            collectionId = shared.id,
                            imageUrl = copyImage(item.imageUrl, itemId),
                        )
                        // Only Series collections, matched ignoring case, carry episodes, the same
                        // rule the receiving side checks.
                        if (collection.type.equals("Series", true)) {
                            episodes[store.episodeKey(shared.id, itemId)] = source.getEpisodes(item.id).map { episode ->
                                val episodeId = store.windowsGuid("episode", episode.id)
                                episode.copy(id = episodeId, imageUrl = copyImage(episode.imageUrl, episodeId))
                            }.toMutableList()
                        }
                    }
                }
                // Writes the assembled state as the temporary store's library, which writeBackup
                // then reads.
                store.writeState(State(collections, items, episodes))
                // writeBackup's 0 to 100 is scaled into 70 to 100, so 50 becomes 50 * 30 / 100 +
                // 70 = 85.
                store.writeBackup(output, true, profile, shareName) { progress, _ ->
                    onProgress(progress * 30 / 100 + 70, "Preparing collection file…")
                }
            } finally {
                staging.deleteRecursively()
            }
        }

        /**
         * Opens the snapshot written by prepareReceivedShare as a non-trial store, provided
         * snapshot/library.json exists.
         */
        internal fun openReceivedSnapshot(directory: File): LocalCollectionStore {
            require(File(directory, "snapshot/library.json").isFile) { "The received collection data is missing." }
            return LocalCollectionStore(File(directory, "snapshot"), false)
        }

        /**
         * Checks a received file in directory/validation and, when it passes, copies its library
         * and pictures into directory/snapshot for openReceivedSnapshot. The validation folder is
         * removed in every case.
         */
        internal fun prepareReceivedShare(
            file: File,
            directory: File,
            onProgress: (Int, String) -> Unit,
        ): CollectionTransferReceipt {
            // directory must not exist yet, so a receive never writes over an earlier one.
            require(!directory.exists()) { "The received collection destination already exists." }
            val validation = LocalCollectionStore(File(directory, "validation"), false)
            try {
                return FileInputStream(file).use { input ->
                    validation.readCollectionShare(input, onProgress).use { shared ->
                        fun copyFile(source: File, target: File, progress: Int, message: String) {
                            target.parentFile?.mkdirs()
                            FileInputStream(source).use { from ->
                                FileOutputStream(target).use { to ->
                                    val buffer = ByteArray(64 * 1024)
                                    while (true) {
                                        val read = from.read(buffer)
                                        if (read < 0) break
                                        to.write(buffer, 0, read)
                                        onProgress(progress, message)
                                    }
                                }
                            }
                        }

                        val snapshot = File(directory, "snapshot")
                        snapshot.mkdirs()
                        copyFile(
                            File(shared.stagingDirectory, "snapshot/library.json"),
                            File(snapshot, "library.json"),
                            75,
                            "Saving received items…",
                        )
                        // Each picture is copied into snapshot/images under its id, the name
                        // imageFile expects, so the snapshot store can serve it; single matches
                        // because validateImage already required exactly one source file. With 10
                        // pictures, the sixth reports 5 * 23 / 10 + 75 = 86, and the division only
                        // runs when there are pictures.
                        shared.imageIds.forEachIndexed { index, imageId ->
                            val source = listOf("Images", "EpisodeImages")
                                .map { File(shared.stagingDirectory, "$it/$imageId.image") }
                                .single { it.isFile }
                            copyFile(
                                source,
                                File(snapshot, "images/$imageId.image"),
                                index * 23 / shared.imageIds.size + 75,
                                "Saving picture ${index + 1} of ${shared.imageIds.size}…",
                            )
                        }
                        shared.receipt()
                    }
                }
            } finally {
                File(directory, "validation").deleteRecursively()
            }
        }
    }
}
