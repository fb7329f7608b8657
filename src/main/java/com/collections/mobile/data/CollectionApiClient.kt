/*
 * Serves collections, items, episodes, images and statistics from a collection server over HTTP
 * and JSON, or hands each call to a LocalCollectionStore when one is supplied, so callers use one
 * API for local and remote storage. Most remote reads go through request, which prefers the
 * network, writes each response to the persistent cache and returns cached bytes after a
 * connection failure. The shared flags isConnected and retryNetworkAfterMillis are updated by most
 * network calls: an ApiHttpException means the server answered, while any other IOException marks
 * it unreachable. Items added offline wait in OfflineItemStore under pending- ids, are merged into
 * listings and counts, and are uploaded by syncPendingItems. Sharing exports read the same data
 * and switch to cache-only reads once the client is disconnected.
 */
package com.collections.mobile.data

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collapses a missing key, a JSON null and a blank string into null, so callers test one absence
 * value instead of optString's empty string.
 */
private fun JSONObject.optNullableString(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/**
 * Keeps absence distinct from zero: a missing or null key gives null, while a present value goes
 * through optInt, so a non-numeric one still becomes 0.
 */
private fun JSONObject.optNullableInt(name: String): Int? =
    if (!has(name) || isNull(name)) null else optInt(name)

/**
 * Takes the first "tt" followed by digits anywhere in the text, in any case, and lowercases it;
 * e.g. "see TT0042 here" gives "tt0042", and text with no such run gives an empty string.
 */
private fun normalizeImdbId(value: String): String =
    Regex("tt\\d+", RegexOption.IGNORE_CASE)
        .find(value)
        ?.value
        ?.lowercase()
        .orEmpty()

/**
 * When localStore is non-null, every public operation returns its result and the offline item
 * store is never consulted; pending-item handling only runs in remote mode.
 */
class CollectionApiClient(
    private val settings: ServerSettings,
    private val persistentCache: CollectionCache,
    private val localStore: LocalCollectionStore? = null,
    private val offlineItems: OfflineItemStore? = null,
) {
    // The configured hostname loses any scheme and path and gets brackets if it is a bare IPv6
    // address; the URL always uses plain http, whatever scheme the setting held.
    private val baseUrl = "http://${settings.hostname.normalizeHostname()}:${settings.port}"
    // Namespaces every persistent cache entry and offline item, so data from different hosts or
    // ports never mixes; lowercasing makes hosts that differ only in letter case share one
    // namespace.
    val serverKey = baseUrl.lowercase()
    val usesLocalStorage: Boolean get() = localStore != null
    // Epoch milliseconds before which request and getImage avoid the network after a transport
    // failure; 0 means no wait. Failures set it to the current time plus
    // NETWORK_RETRY_DELAY_MILLIS and successes reset it to 0.
    @Volatile private var retryNetworkAfterMillis = 0L
    // Thumbnail bytes keyed by the image URL, checked before the persistent thumbnail cache; keys
    // starting with an item's image path are dropped when that item is updated or deleted.
    private val imageCache = ConcurrentHashMap<String, ByteArray>()
    // Starts true in local mode, where there is no server; in remote mode it starts false, so
    // createItem queues items offline until some call succeeds.
    @Volatile var isConnected = localStore != null
        private set
    // Supplies connect and read timeouts per HTTP method to requestNetwork and is told about each
    // reply and each transport failure.
    private val connectionBackoff = ServiceConnectionBackoff()

    // Adds the number of pending offline items per collection to each stored count; e.g. a
    // collection reporting 12 items with 2 queued shows 14. In local mode pendingItems is empty,
    // so counts pass through unchanged.
    fun getCollections(): List<CollectionSummary> {
        val base = localStore?.getCollections() ?: parseCollectionSummaries(getArray("/api/collections"))
        val pending = pendingItems().groupingBy { it.collection.id }.eachCount()
        return base.map { it.copy(itemCount = it.itemCount + (pending[it.id] ?: 0)) }
    }

    // Each element must be a JSONObject or the cast throws; a missing icon or accent colour falls
    // back to a fixed default and a missing itemCount becomes 0.
    private fun parseCollectionSummaries(values: List<Any?>): List<CollectionSummary> = values.map {
        val item = it as JSONObject
        CollectionSummary(item.getString("id"), item.getString("name"), item.getString("type"), item.optString("icon", "◆"), item.optString("accentColor", "#6F7A8E"), item.optInt("itemCount"))
    }

    // Unlike getCollections, these totals leave pending offline items out.
    fun getStatistics(): LibraryStatistics {
        localStore?.let { return it.getStatistics() }
        val response = getObject("/api/statistics")
        // A response without a collections array yields an empty statistics list rather than an
        // error.
        val array = response.optJSONArray("collections") ?: JSONArray()
        return LibraryStatistics(
            response.optString("databaseLocation"),
            (0 until array.length()).map {
                val item = array.getJSONObject(it)
                // Arguments are positional, so their order must match CollectionStatistics; the
                // oldest title and year stay null when the server omits them.
                CollectionStatistics(
                    item.getString("collectionId"), item.getString("name"), item.getString("type"),
                    item.optInt("totalItems"), item.optLong("totalMinutes"), item.optLong("totalPages"),
                    item.optInt("watchedCount"), item.optLong("watchedMinutes"),
                    item.optNullableString("oldestItemTitle"), item.optNullableInt("oldestItemYear")
                )
            },
        )
    }

    // Creation has no offline path: in remote mode it goes straight to the network and never falls
    // back to the cache or the offline store.
    fun createCollection(definition: NewCollectionDefinition): CollectionDetails {
        localStore?.let { return it.createCollection(definition) }
        val body = JSONObject().apply {
            put("name", definition.name)
            put("type", definition.type)
            put("fields", JSONArray().apply {
                definition.fields.forEach { field ->
                    put(JSONObject().apply {
                        put("name", field.name)
                        put("length", field.length)
                        put("multiline", field.multiline)
                    })
                }
            })
            put("categories", JSONArray(definition.categories))
        }.toString().toByteArray(Charsets.UTF_8)
        return try {
            val data = requestNetwork("/api/collections", "POST", body)
            isConnected = true
            retryNetworkAfterMillis = 0L
            // Best-effort reload of the cached collection list so offline views include the new
            // collection; a failure here is swallowed and does not undo the creation.
            refreshCachedCollections()
            parseCollectionDetails(JSONObject(String(data, Charsets.UTF_8)))
        } catch (error: IOException) {
            // Every IOException, HTTP error replies included, clears isConnected before being
            // rethrown.
            isConnected = false
            throw error
        }
    }

    fun deleteCollection(collectionId: String) {
        // On success the let block yields Unit, which is non-null, so the run block below only
        // executes in remote mode; a local delete reporting nothing removed throws instead.
        localStore?.let { if (!it.deleteCollection(collectionId)) throw IOException("Collection not found.") }
            ?: run {
                try {
                    requestNetwork("/api/collections/$collectionId", "DELETE")
                    isConnected = true
                    retryNetworkAfterMillis = 0L
                    refreshCachedCollections()
                } catch (error: IOException) {
                    // An ApiHttpException means the server replied, so the client stays connected;
                    // only transport failures clear the flag.
                    isConnected = error is ApiHttpException
                    throw error
                }
            }
    }

    // Remote reads go through request, so cached detail JSON is returned during the retry wait or
    // when the network fails.
    fun getCollection(collectionId: String): CollectionDetails = localStore?.getCollection(collectionId)
        ?: parseCollectionDetails(getObject("/api/collections/$collectionId"))

    // Never touches the network; returns null when the detail JSON for this collection was never
    // cached.
    fun getCachedCollection(collectionId: String): CollectionDetails? = localStore?.getCollection(collectionId)
        ?: persistentCache.readData(serverKey, "/api/collections/$collectionId")
            ?.let { parseCollectionDetails(JSONObject(String(it, Charsets.UTF_8))) }

    // Lookup order is pending offline item, then local store, then cached server JSON, with null
    // when none has it.
    fun getCachedItem(collectionId: String, itemId: String): CollectionItemDetails? =
        pendingItem(collectionId, itemId) ?: localStore?.getItem(collectionId, itemId)
        ?: persistentCache.readData(serverKey, "/api/collections/$collectionId/items/$itemId")
            ?.let { parseItemDetails(JSONObject(String(it, Charsets.UTF_8))) }

    // Field definitions default to length 0 and single-line; categories are trimmed and blanks
    // dropped, e.g. [" A ", "", "B"] becomes ["A", "B"].
    private fun parseCollectionDetails(collection: JSONObject): CollectionDetails {
        val fields = collection.optJSONArray("fields") ?: JSONArray()
        return CollectionDetails(
            id = collection.getString("id"),
            name = collection.getString("name"),
            type = collection.getString("type"),
            icon = collection.optString("icon", "◆"),
            accentColor = collection.optString("accentColor", "#6F7A8E"),
            itemCount = collection.optInt("itemCount"),
            fields = (0 until fields.length()).map {
                val item = fields.getJSONObject(it)
                CollectionFieldDefinition(item.getString("name"), item.optInt("length"), item.optBoolean("multiline"))
            },
            categories = (collection.optJSONArray("categories") ?: JSONArray()).let { array ->
                (0 until array.length()).mapNotNull { array.optString(it).trim().takeIf(String::isNotEmpty) }
            },
        )
    }

    // Server or local items come first, with queued offline items of the same collection appended
    // after them; in local mode nothing is appended.
    fun getItems(collectionId: String): List<CollectionItemSummary> {
        val remote = localStore?.getItems(collectionId) ?: parseItemSummaries(getArray("/api/collections/$collectionId/items"))
        val offline = if (localStore == null) {
            offlineItems?.list(serverKey).orEmpty().filter { it.collection.id == collectionId }
                .map { CollectionItemMapping.toSummary(it.details()) }
        } else emptyList()
        return remote + offline
    }

    private fun parseItemSummaries(values: List<Any?>): List<CollectionItemSummary> = values.map {
        val item = it as JSONObject
        // Positional arguments: order must match CollectionItemSummary. A missing rating becomes
        // NaN through optDouble, not 0, and a missing year stays null.
        CollectionItemSummary(item.getString("id"), item.getString("title"), item.optString("subtitle"), item.optNullableInt("year"), item.optString("addedDate"), item.optDouble("rating"), item.optBoolean("isFavorite"), item.optBoolean("isWatched"), item.optString("itemCategory"), item.optNullableString("imageUrl"), item.optString("comicSeriesTitle"), item.optString("issueNumber"), item.optString("gcdIssueId"), item.optString("genre"))
    }

    // The pending check must come first: a pending- id exists only in the offline store, so asking
    // the server for it would fail.
    fun getItem(collectionId: String, itemId: String): CollectionItemDetails =
        pendingItem(collectionId, itemId)
            ?: localStore?.getItem(collectionId, itemId)
            ?: parseItemDetails(getObject("/api/collections/$collectionId/items/$itemId"))

    fun getEpisodes(collectionId: String, itemId: String): List<SeriesEpisode> {
        // A queued item has no server-side episodes, so no request is made for it.
        if (isPendingItem(itemId)) return emptyList()
        return localStore?.getEpisodes(collectionId, itemId) ?: parseEpisodes(
            request("/api/collections/$collectionId/items/$itemId/episodes")
        )
    }

    fun getCachedEpisodes(collectionId: String, itemId: String): List<SeriesEpisode>? {
        // Returns an empty list for queued items and null when episodes were never cached, so
        // callers can tell the two apart.
        if (isPendingItem(itemId)) return emptyList()
        return localStore?.getEpisodes(collectionId, itemId)
            ?: persistentCache.readData(serverKey, "/api/collections/$collectionId/items/$itemId/episodes")
                ?.let(::parseEpisodes)
    }

    private fun parseEpisodes(data: ByteArray): List<SeriesEpisode> {
        val array = JSONArray(String(data, Charsets.UTF_8))
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // Each episode's rating is NaN when absent, and its image URL stays null when missing
            // or blank.
            SeriesEpisode(item.getString("id"), item.optInt("seasonNumber"), item.optInt("episodeNumber"), item.optString("title"), item.optString("description"), item.optInt("runtimeMinutes"), item.optDouble("rating"), item.optBoolean("isWatched"), item.optString("airDate"), item.optString("location"), item.optNullableString("imageUrl"))
        }
    }

    fun startKodiImport(database: KodiDatabaseSettings): String {
        // The import runs on the server, so local mode refuses it outright.
        if (localStore != null) throw IOException("Kodi library import requires Remote storage.")
        val body = JSONObject().apply {
            put("hostname", database.hostname)
            put("username", database.username)
            put("password", database.password)
        }.toString().toByteArray(Charsets.UTF_8)
        return try {
            val response = requestNetwork("/api/kodi/imports", "POST", body)
            isConnected = true
            retryNetworkAfterMillis = 0L
            // The returned id is what getKodiImportStatus expects for polling progress.
            JSONObject(String(response, Charsets.UTF_8)).getString("id")
        } catch (error: IOException) {
            isConnected = error is ApiHttpException
            throw error
        }
    }

    fun getKodiImportStatus(importId: String): KodiImportStatus {
        // Polling has no cache fallback: each call hits the network and any failure, HTTP error
        // included, clears isConnected.
        if (localStore != null) throw IOException("Kodi library import requires Remote storage.")
        return try {
            val data = requestNetwork("/api/kodi/imports/$importId")
            isConnected = true
            retryNetworkAfterMillis = 0L
            parseKodiImportStatus(JSONObject(String(data, Charsets.UTF_8)))
        } catch (error: IOException) {
            isConnected = false
            throw error
        }
    }

    private fun parseKodiImportStatus(status: JSONObject) = KodiImportStatus(
        id = status.getString("id"),
        state = status.getString("state"),
        percent = status.optInt("percent").coerceIn(0, 100),
        message = status.optString("message"),
        moviesFound = status.optInt("moviesFound"),
        seriesFound = status.optInt("seriesFound"),
        newItems = status.optInt("newItems"),
        processedItems = status.optInt("processedItems"),
        addedItems = status.optInt("addedItems"),
        skippedItems = status.optInt("skippedItems"),
        episodesFound = status.optInt("episodesFound"),
        newEpisodes = status.optInt("newEpisodes"),
        processedEpisodes = status.optInt("processedEpisodes"),
        addedEpisodes = status.optInt("addedEpisodes"),
        skippedEpisodes = status.optInt("skippedEpisodes"),
        updatedItems = status.optInt("updatedItems"),
        updatedEpisodes = status.optInt("updatedEpisodes"),
        updatedImages = status.optInt("updatedImages"),
        error = status.optNullableString("error"),
    )

    fun createItem(collectionId: String, item: NewCollectionItem, image: PreparedImage?): CollectionItemDetails {
        localStore?.let { return it.createItem(collectionId, item, image) }
        // A disconnected client with an offline store queues the item at once without trying the
        // network.
        if (!isConnected) {
            offlineItems?.let { return saveOfflineItem(collectionId, item, image) }
        }
        // The id is generated before the upload so the same value can be reused if the upload
        // fails and the item is queued.
        val id = "pending-${UUID.randomUUID()}"
        // The upload id lets a later sync recognise this item on the server.
        val tracked = item.copy(customValues = item.customValues + (OFFLINE_UPLOAD_ID_FIELD to id))
        return try {
            saveItem("POST", "/api/collections/$collectionId/items", tracked, image)
        } catch (error: IOException) {
            // If isConnected is still true, saveItem got an HTTP error reply, meaning the server
            // rejected the item, so it is rethrown rather than queued.
            if (isConnected || offlineItems == null) throw error
            // Queues the original item, without the tracking value, under the same id used for the
            // failed upload, flagged as already attempted.
            saveOfflineItem(collectionId, item, image, id, attempted = true)
        }
    }

    // Needs the collection definition in the cache and throws otherwise; it passes full details of
    // every cached listing entry to the offline store together with the new item.
    private fun saveOfflineItem(
        collectionId: String,
        item: NewCollectionItem,
        image: PreparedImage?,
        id: String = "pending-${UUID.randomUUID()}",
        attempted: Boolean = false,
    ): CollectionItemDetails {
        val collection = getCachedCollection(collectionId)
            ?: throw IOException("Open this collection online once before adding items offline.")
        val cached = persistentCache.readData(serverKey, "/api/collections/$collectionId/items")
        // Cached details are preferred; otherwise minimal details are rebuilt from the summary,
        // taking the series title over the title and dropping a subtitle that only repeats the
        // year, e.g. subtitle "1999" with year "1999" gives an empty creator.
        val existing = cached?.let {
            val array = JSONArray(String(it, Charsets.UTF_8))
            (0 until array.length()).map { position ->
                val summary = array.getJSONObject(position)
                val summaryId = summary.getString("id")
                getCachedItem(collectionId, summaryId) ?: CollectionItemMapping.makeDetails(
                    collection, summaryId, NewCollectionItem(
                        title = summary.optString("comicSeriesTitle").ifBlank { summary.getString("title") },
                        creator = summary.optString("subtitle").takeUnless { it == summary.optString("year") }.orEmpty(),
                        year = summary.optString("year"),
                        customValues = mapOf("Issue number" to summary.optString("issueNumber"), "GCD issue ID" to summary.optString("gcdIssueId")),
                    ), null,
                )
            }
        }.orEmpty()
        // The non-null assertion holds because both callers check that offlineItems is non-null
        // before getting here.
        return offlineItems!!.add(serverKey, collection, item, image, existing, id, attempted)
    }

    // Empty in local mode, so counts and listings there never include queued items.
    internal fun pendingItems(): List<PendingCollectionItem> = if (localStore != null) emptyList()
        else offlineItems?.list(serverKey).orEmpty()

    private fun pendingItem(collectionId: String, id: String): CollectionItemDetails? =
        if (localStore == null && isPendingItem(id))
            offlineItems?.get(serverKey, collectionId, id)?.details() else null

    internal fun retryPendingItems() {
        if (localStore == null) offlineItems?.retry(serverKey)
    }

    // Does nothing in local mode, without an offline store, with an empty queue, or when every
    // queued item already carries an error.
    internal fun syncPendingItems(
        onUploaded: (String, CollectionItemDetails) -> Unit,
        onRejected: (String) -> Unit,
        canContinue: () -> Boolean = { true },
    ) {
        val store = offlineItems ?: return
        if (localStore != null) return
        val pending = store.list(serverKey).takeIf(List<PendingCollectionItem>::isNotEmpty)
            ?: return
        if (pending.none { it.error == null }) return
        try {
            // Fetching the collection list first proves the server is reachable and refreshes that
            // cache before any upload is attempted.
            val collections = requestNetwork("/api/collections")
            isConnected = true
            retryNetworkAfterMillis = 0L
            persistentCache.writeData(serverKey, "/api/collections", collections)
            store.sync(serverKey, { item ->
                try {
                    // findUploaded downloads the collection's item list and keeps entries whose
                    // title, series title first, equals the queued title after dropping
                    // non-alphanumerics, ignoring case, so "Star Wars: IV" matches "star wars iv";
                    // it then checks candidates in order and returns the first whose stored upload
                    // id equals the queued item's id.
                    uploadPendingItem(
                        item,
                        findUploaded = {
                        val path = "/api/collections/${item.collection.id}/items"
                        val data = requestNetwork(path)
                        runCatching { persistentCache.writeData(serverKey, path, data) }
                        JSONArray(String(data, Charsets.UTF_8)).let { array ->
                            (0 until array.length()).map { array.getJSONObject(it) }
                        }
                        .asSequence()
                        .filter { summary ->
                            summary.optString("comicSeriesTitle").ifBlank { summary.optString("title") }
                                .filter(Char::isLetterOrDigit)
                                .equals(item.item.title.filter(Char::isLetterOrDigit), ignoreCase = true)
                        }
                        .firstNotNullOfOrNull { summary ->
                            val itemPath = "$path/${summary.getString("id")}"
                            // Each title match costs one detail request; the response is cached
                            // and a cache write failure is ignored.
                            val itemData = requestNetwork(itemPath)
                            runCatching { persistentCache.writeData(serverKey, itemPath, itemData) }
                            parseItemDetails(JSONObject(String(itemData, Charsets.UTF_8)))
                                .takeIf { it.editValues.customValues[OFFLINE_UPLOAD_ID_FIELD] == item.id }
                        }
                    },
                        create = { command, image -> saveItem("POST", "/api/collections/${item.collection.id}/items", command, image) },
                    )
                } catch (error: ApiHttpException) {
                    // An HTTP rejection of one item becomes OfflineUploadRejected carrying the
                    // server message, so the store can tell it from a connection failure.
                    throw OfflineUploadRejected(error.message.orEmpty())
                }
            }, onUploaded, onRejected, canContinue)
        } catch (error: ApiHttpException) {
            // An HTTP error outside a single item's upload still proves the server answered, so
            // the flag stays true while the error propagates.
            isConnected = true
            throw error
        } catch (error: IOException) {
            isConnected = false
            throw error
        }
    }

    // In remote mode the item is sent with PUT through the same multipart path as creation.
    fun updateItem(collectionId: String, itemId: String, item: NewCollectionItem, image: PreparedImage?): CollectionItemDetails =
        localStore?.updateItem(collectionId, itemId, item, image) ?: run {
            // Dropping every memory key under this item's image path makes the next getImage read
            // the disk cache or the server instead of stale memory bytes.
            imageCache.keys.removeAll { it.startsWith("/api/items/$itemId/image") }
            saveItem("PUT", "/api/collections/$collectionId/items/$itemId", item, image)
        }

    fun setItemWatched(collectionId: String, itemId: String, isWatched: Boolean): CollectionItemDetails {
        localStore?.let { return it.setItemWatched(collectionId, itemId, isWatched) }
        val body = JSONObject().put("isWatched", isWatched).toString().toByteArray()
        // Unlike request, this has no cache fallback; a failure propagates without changing
        // isConnected.
        val data = requestNetwork("/api/collections/$collectionId/items/$itemId/watched", "PUT", body)
        isConnected = true; retryNetworkAfterMillis = 0L
        val details = parseItemDetails(JSONObject(String(data, Charsets.UTF_8)))
        // The returned item replaces the cached detail JSON, then the listing is refetched
        // best-effort so its cached watched flags match.
        persistentCache.writeData(serverKey, "/api/collections/$collectionId/items/$itemId", data)
        runCatching { requestNetwork("/api/collections/$collectionId/items") }.onSuccess {
            persistentCache.writeData(serverKey, "/api/collections/$collectionId/items", it)
        }
        return details
    }

    fun setEpisodeWatched(collectionId: String, itemId: String, episodeId: String, isWatched: Boolean): SeriesEpisode {
        localStore?.let { return it.setEpisodeWatched(collectionId, itemId, episodeId, isWatched) }
        val body = JSONObject().put("isWatched", isWatched).toString().toByteArray()
        // The PUT response body is ignored; the full episode list is refetched and cached instead.
        requestNetwork("/api/collections/$collectionId/items/$itemId/episodes/$episodeId/watched", "PUT", body)
        isConnected = true; retryNetworkAfterMillis = 0L
        val path = "/api/collections/$collectionId/items/$itemId/episodes"
        val data = requestNetwork(path)
        persistentCache.writeData(serverKey, path, data)
        // Throws NoSuchElementException if the refetched list does not contain the episode.
        return parseEpisodes(data).first { it.id == episodeId }
    }

    fun deleteItem(collectionId: String, itemId: String) {
        // Queued items are removed from the offline store only and never sent to the server; it
        // throws when there is no store or its delete yields null.
        if (localStore == null && isPendingItem(itemId)) {
            offlineItems?.delete(serverKey, collectionId, itemId)
                ?: throw IOException("Pending item not found.")
            return
        }
        localStore?.let { if (!it.deleteItem(collectionId, itemId)) throw IOException("Item not found.") }
            ?: run {
                try {
                    requestNetwork("/api/collections/$collectionId/items/$itemId", "DELETE")
                    imageCache.keys.removeAll { it.startsWith("/api/items/$itemId/image") }
                    isConnected = true; retryNetworkAfterMillis = 0L
                    // Best-effort reload of the list, definition and item list caches so offline
                    // views stop showing the deleted item; each failure is ignored on its own.
                    listOf("/api/collections", "/api/collections/$collectionId", "/api/collections/$collectionId/items")
                        .forEach { path ->
                            runCatching { requestNetwork(path) }.onSuccess {
                                persistentCache.writeData(serverKey, path, it)
                            }
                        }
                } catch (error: IOException) {
                    isConnected = error is ApiHttpException
                    throw error
                }
            }
    }

    // Builds multipart/form-data by hand. Chunked streaming with length 0 uses the default chunk
    // size, so the image need not be buffered to learn a content length.
    private fun saveItem(method: String, path: String, item: NewCollectionItem, image: PreparedImage?): CollectionItemDetails {
        // The boundary comes from the clock and is not checked against the content, so it must not
        // appear in any field value or in the image bytes.
        val boundary = "Collections-" + System.currentTimeMillis()
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8000; connection.readTimeout = 30000; connection.doOutput = true
            connection.setChunkedStreamingMode(0)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            BufferedOutputStream(connection.outputStream).use { output ->
                fun part(name: String, value: String) {
                    output.write("--$boundary\r\n".toByteArray())
                    output.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
                    output.write(value.toByteArray(Charsets.UTF_8))
                    output.write("\r\n".toByteArray())
                }
                part("title", item.title); part("itemCategory", item.itemCategory); part("creator", item.creator)
                part("year", item.year); part("genre", item.genre); part("actors", item.actors)
                val imdbId = normalizeImdbId(item.imdbId)
                // Any custom value keyed "IMDb" in any case is replaced by one canonical "IMDb"
                // entry with the normalised id, or removed when none is found; e.g. {"imdb":
                // "TT12"} with an imdbId of "TT12" becomes {"IMDb": "tt12"}.
                val customValues = item.customValues.toMutableMap().apply {
                    keys.removeAll { it.equals("IMDb", ignoreCase = true) }
                    if (imdbId.isNotBlank()) put("IMDb", imdbId)
                }
                part("imdbId", imdbId)
                part("runtimeMinutes", item.runtimeMinutes); part("rating", item.rating)
                part("seasons", item.seasons); part("totalEpisodes", item.totalEpisodes)
                part("network", item.network)
                part("addedDate", CollectionItemMapping.addedDateForUpload(item.addedDate))
                part("location", item.location); part("description", item.description); part("notes", item.notes)
                part("isFavorite", item.isFavorite.toString()); part("isWatched", item.isWatched.toString())
                part("removeImage", item.removeImage.toString())
                part("customValues", JSONObject(customValues).toString())
                // The image part is always declared as JPEG, whatever the bytes are.
                image?.let {
                    output.write("--$boundary\r\n".toByteArray())
                    output.write("Content-Disposition: form-data; name=\"image\"; filename=\"${it.fileName}\"\r\n".toByteArray())
                    output.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())
                    output.write(it.bytes); output.write("\r\n".toByteArray())
                }
                // The closing boundary ends the body, and use closes the stream before the
                // response is read.
                output.write("--$boundary--\r\n".toByteArray())
            }
            connection.readResponse().let { response ->
                isConnected = true
                retryNetworkAfterMillis = 0L
                val json = JSONObject(String(response, Charsets.UTF_8))
                val details = parseItemDetails(json)
                val collectionId = details.collectionId
                val imageUrl = details.imageUrl
                // The uploaded bytes become the cached thumbnail for the returned URL, so the
                // picture shows offline without a download.
                if (image != null && imageUrl != null)
                    runCatching { persistentCache.writeThumbnail(serverKey, imageUrl, image.bytes) }
                // Best-effort reload of the collection list and item list caches; failures of the
                // request or the write are swallowed.
                listOf("/api/collections", "/api/collections/$collectionId/items").forEach {
                    runCatching { requestNetwork(it) }.onSuccess { response ->
                        runCatching { persistentCache.writeData(serverKey, it, response) }
                    }
                }
                // Parsed a second time because the item list cache was just reloaded and
                // parseItemDetails takes the added date's precision from that list.
                val parsed = parseItemDetails(json)
                var savedAddedDate = parsed.editValues.addedDate
                // A non-blank date is passed through stampAddedDate; a blank one is left blank.
                if (savedAddedDate.isNotBlank()) {
                    savedAddedDate = CollectionItemMapping.stampAddedDate(savedAddedDate)
                }
                val savedItem = parsed.copy(
                    editValues = parsed.editValues.copy(addedDate = savedAddedDate),
                )
                // The cached detail JSON gets the same date as the returned item; without an
                // editValues object it is cached unchanged.
                val responseEditValues = json.optJSONObject("editValues")
                responseEditValues?.put("addedDate", savedAddedDate)
                runCatching {
                    persistentCache.writeData(
                        serverKey,
                        "/api/collections/${savedItem.collectionId}/items/${savedItem.id}",
                        json.toString().toByteArray(Charsets.UTF_8),
                    )
                }
                return savedItem
            }
        } catch (error: ApiHttpException) {
            // An HTTP error means the server replied, so the client stays connected and the wait
            // is cleared.
            isConnected = true; retryNetworkAfterMillis = 0L; throw error
        } catch (error: IOException) {
            // A transport failure opens a 5000 ms wait and rethrows with the server URL added to
            // the message.
            isConnected = false; retryNetworkAfterMillis = System.currentTimeMillis() + NETWORK_RETRY_DELAY_MILLIS
            throw IOException("Could not connect to $baseUrl. ${error.message.orEmpty()}", error)
        } finally { connection.disconnect() }
    }

    // Display fields drop the upload tracking key, while customValues keep it so syncPendingItems
    // can still match an uploaded item.
    private fun parseItemDetails(item: JSONObject): CollectionItemDetails {
        val fields = item.optJSONObject("fields") ?: JSONObject()
        val fieldValues = buildMap {
            val keys = fields.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key != OFFLINE_UPLOAD_ID_FIELD) put(key, fields.optString(key))
            }
        }
        val edit = item.optJSONObject("editValues") ?: JSONObject()
        val customJson = edit.optJSONObject("customValues") ?: JSONObject()
        val customValues = buildMap {
            val keys = customJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, customJson.optString(key))
            }
        }
        return CollectionItemDetails(
            id = item.getString("id"),
            collectionId = item.getString("collectionId"),
            collectionName = item.getString("collectionName"),
            collectionType = item.getString("collectionType"),
            title = item.getString("title"),
            subtitle = item.optString("subtitle"),
            description = item.optString("description"),
            isFavorite = item.optBoolean("isFavorite"),
            isWatched = item.optBoolean("isWatched"),
            imageUrl = item.optNullableString("imageUrl"),
            fields = fieldValues,
            editValues = CollectionItemEditValues(
                itemCategory = edit.optString("itemCategory"),
                creator = edit.optString("creator"),
                year = edit.optInt("year"),
                genre = edit.optString("genre"),
                actors = edit.optString("actors"),
                imdbId = normalizeImdbId(edit.optString("imdbId").ifBlank {
                    // The id comes from editValues.imdbId, then a custom value keyed "IMDb" in any
                    // case, then a display field with that key; the first non-blank one is
                    // normalised.
                    customValues.entries.firstOrNull { it.key.equals("IMDb", ignoreCase = true) }?.value.orEmpty()
                }.ifBlank {
                    fieldValues.entries.firstOrNull { it.key.equals("IMDb", ignoreCase = true) }?.value.orEmpty()
                }),
                runtimeMinutes = edit.optInt("runtimeMinutes"),
                rating = edit.optDouble("rating"),
                seasons = edit.optInt("seasons"),
                totalEpisodes = edit.optInt("totalEpisodes"),
                network = edit.optString("network"),
                addedDate = CollectionItemMapping.preserveAddedDatePrecision(
                    edit.optString("addedDate"),
                    cachedAddedDate(item.getString("collectionId"), item.getString("id")),
                ),
                location = edit.optString("location"),
                notes = edit.optString("notes"),
                customValues = customValues,
            ),
        )
    }

    // Returns an empty string when the list was never cached, the item is missing from it, or the
    // cached JSON fails to parse.
    private fun cachedAddedDate(collectionId: String, itemId: String): String = runCatching {
        val cached = persistentCache
            .readData(serverKey, "/api/collections/$collectionId/items")
            ?: return ""
        JSONArray(String(cached, Charsets.UTF_8)).let { array ->
            (0 until array.length()).asSequence()
                .mapNotNull(array::optJSONObject)
                .firstOrNull { it.optString("id") == itemId }
                ?.optString("addedDate").orEmpty()
        }
    }.getOrDefault("")


    // Unlike getImage, a download here returns the full bytes without thumbnail processing or
    // caching; pending images come from the offline store and offline reads use memory then disk.
    internal fun getImageForSharing(
        relativeUrl: String,
        cacheOnly: Boolean = !isConnected,
    ): ByteArray? {
        localStore?.let { return it.getImage(relativeUrl) }
        if (relativeUrl.startsWith("pending-image://")) return getImage(relativeUrl)
        // Offline or cache-only reads never touch the network and throw when neither cache has the
        // picture.
        if (cacheOnly || !isConnected) return imageCache[relativeUrl] ?: persistentCache
            .readThumbnail(serverKey, relativeUrl)
            ?: throw IOException("A picture is not cached on this device. Open the collection online once before sharing it offline.")
        // Only server API paths, relative or prefixed with this client's base URL, may be
        // downloaded; anything else is refused.
        if (!relativeUrl.startsWith("/api/") && !relativeUrl.startsWith("$baseUrl/api/"))
            throw IllegalArgumentException("A picture is not stored in the Collection Data Service. Save it to the collection before sharing.")
        return try {
            requestNetwork(relativeUrl)
        } catch (error: ApiHttpException) {
            // HTTP errors propagate without a cache fallback and leave isConnected unchanged.
            throw error
        } catch (error: IOException) {
            // A transport failure opens the retry wait and falls back to memory, then disk,
            // rethrowing only when both miss.
            isConnected = false
            retryNetworkAfterMillis = System.currentTimeMillis() + NETWORK_RETRY_DELAY_MILLIS
            (imageCache[relativeUrl] ?: persistentCache.readThumbnail(serverKey, relativeUrl)) ?: throw error
        }
    }

    internal fun getCollectionsForSharing(cacheOnly: Boolean = !isConnected): List<CollectionSummary> {
        // A connected remote client reads live through getCollections; otherwise the cached list
        // is used with pending counts added, and it throws if the list was never cached.
        if (localStore != null || !cacheOnly && isConnected) return getCollections()
        val pending = pendingItems().groupingBy { it.collection.id }.eachCount()
        return parseCollectionSummaries(cachedShareArray("/api/collections")).map {
            it.copy(itemCount = it.itemCount + (pending[it.id] ?: 0))
        }
    }

    // Throws instead of returning empty when the path was never cached, so an export cannot
    // quietly miss data.
    private fun cachedShareArray(path: String): List<Any> = JSONArray(String(
        persistentCache.readData(serverKey, path)
            ?: throw IOException("This collection is not fully cached on this device. Open it online once before sharing it offline."),
        Charsets.UTF_8,
    )).let { array -> (0 until array.length()).map { array.get(it) } }

    // Cached server items come first, followed by queued items of the same collection.
    private fun cachedItemsForSharing(collectionId: String): List<CollectionItemSummary> =
        parseItemSummaries(cachedShareArray("/api/collections/$collectionId/items")) +
            pendingItems().filter { it.collection.id == collectionId }
                .map { CollectionItemMapping.toSummary(it.details()) }

    internal fun exportCollectionShare(
        collectionId: String,
        directory: File,
        output: OutputStream,
        profile: SharingProfile = SharingProfile(),
        onProgress: (Int, String) -> Unit,
    ) {
        localStore?.let {
            it.exportCollectionShare(collectionId, directory, output, profile, onProgress)
            return
        }
        // A single-collection export is named after the cached collection, or "Collection" when
        // its definition is not cached.
        exportRequestedShare(
            listOf(CollectionShareRequest(collectionId)), directory, output, profile,
            getCachedCollection(collectionId)?.name ?: "Collection", onProgress = onProgress,
        )
    }

    internal fun exportRequestedShare(
        requests: List<CollectionShareRequest>,
        directory: File,
        output: OutputStream,
        profile: SharingProfile,
        name: String,
        cacheOnly: Boolean = !isConnected,
        onProgress: (Int, String) -> Unit,
    ) {
        localStore?.let {
            it.exportRequestedShare(requests, directory, output, profile, name, onProgress)
            return
        }
        // Builds one CollectionShareSource per request; its item, episode and image lambdas run
        // later during the export, so each re-checks cachedOnly when called.
        LocalCollectionStore.exportShareSources(directory, requests.map { request ->
            // Re-evaluated on each use, so a lost connection switches later reads to the cache.
            fun cachedOnly() = cacheOnly || !isConnected
            val cachedCollection = if (cachedOnly()) {
                getCachedCollection(request.collectionId) ?: throw IOException(
                    "The collection definition is not cached. Open the collection online once before sharing it offline.",
                )
            } else getCollection(request.collectionId)
            val allItems = if (cachedOnly()) cachedItemsForSharing(request.collectionId)
                else getItems(request.collectionId)
            // A whole-collection share needs every item listed; e.g. a definition counting 40
            // items with only 35 cached is refused, while explicit item ids skip this check.
            if (request.itemIds == null && allItems.size < cachedCollection.itemCount) {
                throw IllegalArgumentException(
                    "The complete collection is not cached. Open it online once before sharing the entire collection offline.",
                )
            }
            val items = selectSharedItems(allItems, request.itemIds)
            CollectionShareSource(
                cachedCollection.copy(itemCount = items.size), items, { itemId ->
                    if (cachedOnly()) getCachedItem(request.collectionId, itemId)
                        ?: throw IOException("Item details are not cached. Open the collection online once before sharing it offline.")
                    else getItem(request.collectionId, itemId)
                },
                { itemId -> if (cachedOnly()) getCachedEpisodes(request.collectionId, itemId)
                    ?: throw IOException("Series episodes are not cached. Open the collection online once before sharing it offline.")
                    else getEpisodes(request.collectionId, itemId) },
                { url -> getImageForSharing(url, cachedOnly()) },
            )
        }, output, profile, name, onProgress)
    }

    fun getImage(relativeUrl: String): ByteArray? {
        // Pending images are served from the offline store by the id after the prefix, returning
        // null if that item or its image is missing.
        if (localStore == null && relativeUrl.startsWith("pending-image://")) {
            val id = relativeUrl.removePrefix("pending-image://")
            return offlineItems?.list(serverKey)
                ?.firstOrNull { it.id == id }?.image?.bytes
        }
        localStore?.let { return it.getImage(relativeUrl) }
        // Memory wins over disk, and a disk hit is copied into memory for later calls.
        imageCache[relativeUrl]?.let { return it }
        persistentCache.readThumbnail(serverKey, relativeUrl)?.let { imageCache[relativeUrl] = it; return it }
        // Inside the retry wait a miss returns null at once, so scrolling through images does not
        // hammer an unreachable server.
        if (System.currentTimeMillis() < retryNetworkAfterMillis) return null
        return try {
            requestNetwork(relativeUrl).also {
                isConnected = true
                retryNetworkAfterMillis = 0L
            }.let(ImageProcessor::prepareCacheThumbnail).also {
                if (it.isNotEmpty()) {
                    imageCache[relativeUrl] = it
                    persistentCache.writeThumbnail(serverKey, relativeUrl, it)
                }
            }.takeIf(ByteArray::isNotEmpty)
        } catch (error: ApiHttpException) {
            // After an HTTP error or transport failure it returns the disk thumbnail if one
            // exists, otherwise null, instead of throwing.
            isConnected = true
            retryNetworkAfterMillis = 0L
            persistentCache.readThumbnail(serverKey, relativeUrl)
        } catch (error: IOException) {
            isConnected = false
            retryNetworkAfterMillis = System.currentTimeMillis() + NETWORK_RETRY_DELAY_MILLIS
            persistentCache.readThumbnail(serverKey, relativeUrl)
        }
    }

    fun hasCachedItem(collectionId: String, itemId: String) = localStore?.let {
        runCatching { it.getItem(collectionId, itemId); true }.getOrDefault(false)
    } ?: persistentCache.hasData(serverKey, "/api/collections/$collectionId/items/$itemId")

    // Local mode always reports episodes as available.
    fun hasCachedEpisodes(collectionId: String, itemId: String) = localStore != null ||
        persistentCache.hasData(serverKey, "/api/collections/$collectionId/items/$itemId/episodes")

    fun hasCachedThumbnail(imageUrl: String) = localStore?.hasImage(imageUrl)
        ?: persistentCache.hasThumbnail(serverKey, imageUrl)

    // Always false in local mode; in remote mode the persistent cache decides.
    fun shouldRefreshAllDetails(): Boolean = localStore == null &&
        persistentCache.shouldRefreshAllDetails(serverKey)

    fun markFullDetailsRefreshed() {
        if (localStore == null) persistentCache.markFullDetailsRefreshed(serverKey)
    }

    // Local mode reports the store's usage; remote mode reports the persistent cache's.
    fun cacheDiskUsageBytes(): Long = localStore?.diskUsageBytes()
        ?: persistentCache.diskUsageBytes()

    // Goes through request, so the array can come from the cache while offline.
    private fun getArray(path: String): List<Any> = JSONArray(String(request(path), Charsets.UTF_8)).let { array ->
        (0 until array.length()).map { array.get(it) }
    }

    private fun getObject(path: String): JSONObject = JSONObject(String(request(path), Charsets.UTF_8))

    // While the retry wait is open and a cached copy exists, the cache is returned without a
    // request; e.g. after a failure at time t, a call at t+3 s reads the cache and one at t+6 s
    // retries the network. Without a cached copy the network is always tried.
    private fun request(path: String): ByteArray {
        val cached = persistentCache.readData(serverKey, path)
        if (cached != null && System.currentTimeMillis() < retryNetworkAfterMillis) {
            isConnected = false
            return cached
        }
        return try {
            requestNetwork(path).also {
                isConnected = true
                retryNetworkAfterMillis = 0L
                // Every successful read overwrites the cached copy, keeping offline reads as fresh
                // as the last success.
                persistentCache.writeData(serverKey, path, it)
            }
        } catch (error: ApiHttpException) {
            isConnected = true
            retryNetworkAfterMillis = 0L
            throw error
        } catch (error: IOException) {
            isConnected = false
            retryNetworkAfterMillis = System.currentTimeMillis() + NETWORK_RETRY_DELAY_MILLIS
            // A transport failure returns the stale cached copy if there is one, otherwise
            // rethrows.
            cached ?: throw error
        }
    }

    private fun requestNetwork(
        path: String,
        method: String = "GET",
        body: ByteArray? = null,
    ): ByteArray {
        // Paths starting with "http", https included, are used as full URLs; everything else is
        // appended to the base URL.
        val connection = (URL(if (path.startsWith("http")) path else "$baseUrl$path").openConnection() as HttpURLConnection)
        val timeouts = connectionBackoff.timeouts(method)
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeouts.connectMillis
            connection.readTimeout = timeouts.readMillis
            connection.setRequestProperty("Accept", "application/json, image/*")
            if (body != null) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body) }
            }
            // A reply of any status counts as a success for the backoff, because the server was
            // reached.
            return connection.readResponse().also { connectionBackoff.onSuccess() }
        } catch (error: ApiHttpException) {
            connectionBackoff.onSuccess()
            throw error
        } catch (error: IOException) {
            // Only transport failures count against the backoff; the message is rewrapped with the
            // server URL and the original error is kept as the cause.
            connectionBackoff.onFailure()
            throw IOException(
                "Could not connect to $baseUrl. ${error.message.orEmpty()}",
                error,
            )
        } finally {
            connection.disconnect()
        }
    }

    // Best-effort reload of the cached collection list; both network and cache failures are
    // ignored.
    private fun refreshCachedCollections() {
        runCatching { requestNetwork("/api/collections") }
            .onSuccess { persistentCache.writeData(serverKey, "/api/collections", it) }
    }

    private fun HttpURLConnection.readResponse(): ByteArray {
        val code = responseCode
        // Status codes 200..299 read the body stream and all others the error stream; a null
        // stream yields an empty body.
        val stream = if (code in 200..299) inputStream else errorStream
        val data = stream?.use(InputStream::readBytes) ?: ByteArray(0)
        if (code !in 200..299) {
            // The message comes from the JSON "error" field, then "detail", else a generic text;
            // e.g. a 404 with a non-JSON body gives "Server returned HTTP 404."
            val message = runCatching {
                JSONObject(String(data, Charsets.UTF_8)).let { error ->
                    error.optString("error").ifBlank { error.optString("detail") }
                }
            }.getOrNull().orEmpty()
            throw ApiHttpException(message.ifBlank { "Server returned HTTP $code." })
        }
        return data
    }

    private fun String.normalizeHostname(): String {
        val host = trim().removePrefix("http://").removePrefix("https://").substringBefore('/')
        // Bare IPv6 addresses need brackets before a port can be appended.
        return if (host.count { it == ':' } > 1 && !host.startsWith("[")) "[$host]" else host
    }

    private companion object {
        /** Network retry delay in milliseconds. */
        const val NETWORK_RETRY_DELAY_MILLIS = 5000L
    }
}
