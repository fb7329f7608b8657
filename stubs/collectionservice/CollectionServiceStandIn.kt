// Stand-in for the Collection Data Service (the REST server CollectionApiClient calls in REMOTE mode), not the
// service itself: only the /api endpoints the client calls, on 127.0.0.1 at a free port, keeping in memory what
// it is sent (collections, items with multipart pictures, watched flags) and answering from it. Its Kodi import
// reads kodi-database.json beside this file in place of Kodi's database. stop() and start() take it off and
// back on the same port; the app reaches it through ServerSettings(hostname, port).
package collectionservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CollectionServiceStandIn : Closeable {
    private val collections = mutableListOf<JSONObject>()
    private val items = mutableMapOf<String, MutableList<JSONObject>>()
    private val episodes = mutableMapOf<String, JSONArray>()
    private val images = mutableMapOf<String, ByteArray>()
    private val imports = mutableMapOf<String, JSONObject>()
    private var server: HttpServer? = null
    var port = 0
        private set

    init {
        start()
    }

    @Synchronized
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/") { exchange -> exchange.use { answer(it) } }
            start()
        }
        port = server!!.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    override fun close() = stop()

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/').split('/').drop(2).map { URLDecoder.decode(it, "UTF-8") }
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        try {
            synchronized(this) {
                when {
                    path == listOf("collections") && method == "GET" -> send(exchange, JSONArray(collections.map(::summaryOf)))
                    path == listOf("collections") && method == "POST" -> send(exchange, createCollection(JSONObject(String(body))))
                    path == listOf("statistics") -> send(exchange, statistics())
                    path.size == 2 && path[0] == "collections" -> {
                        val collection = collection(path[1])
                        if (method == "DELETE") {
                            collections.remove(collection)
                            items.remove(collection.getString("id")).orEmpty().forEach { images.remove(it.getString("id")); episodes.remove(it.getString("id")) }
                            send(exchange, JSONObject())
                        } else send(exchange, detailsOf(collection))
                    }
                    path.size == 3 && path[0] == "collections" && path[2] == "items" -> {
                        val collection = collection(path[1])
                        if (method == "POST") send(exchange, saveItem(collection, null, multipart(exchange, body)))
                        else send(exchange, JSONArray(items[collection.getString("id")].orEmpty().map(::itemSummary)))
                    }
                    path.size == 4 && path[0] == "collections" && path[2] == "items" -> {
                        val collection = collection(path[1])
                        val item = item(path[1], path[3])
                        when (method) {
                            "PUT" -> send(exchange, saveItem(collection, item, multipart(exchange, body)))
                            "DELETE" -> {
                                items[path[1]]?.remove(item); images.remove(path[3]); episodes.remove(path[3])
                                send(exchange, JSONObject())
                            }
                            else -> send(exchange, item)
                        }
                    }
                    path.size == 5 && path[0] == "collections" && path[4] == "watched" && method == "PUT" -> {
                        val item = item(path[1], path[3])
                        item.put("isWatched", JSONObject(String(body)).getBoolean("isWatched"))
                        send(exchange, item)
                    }
                    path.size == 5 && path[0] == "collections" && path[4] == "episodes" -> {
                        item(path[1], path[3])
                        send(exchange, episodes[path[3]] ?: JSONArray())
                    }
                    path.size == 7 && path[0] == "collections" && path[4] == "episodes" && path[6] == "watched" && method == "PUT" -> {
                        item(path[1], path[3])
                        val list = episodes[path[3]] ?: JSONArray()
                        val episode = (0 until list.length()).map(list::getJSONObject).firstOrNull { it.getString("id") == path[5] }
                            ?: throw NotFound("Episode not found.")
                        episode.put("isWatched", JSONObject(String(body)).getBoolean("isWatched"))
                        send(exchange, episode)
                    }
                    path.size == 3 && path[0] == "items" && path[2] == "image" -> {
                        val bytes = images[path[1]] ?: throw NotFound("Picture not found.")
                        exchange.responseHeaders.set("Content-Type", "image/jpeg")
                        exchange.sendResponseHeaders(200, bytes.size.toLong())
                        exchange.responseBody.use { it.write(bytes) }
                    }
                    path == listOf("kodi", "imports") && method == "POST" -> send(exchange, JSONObject().put("id", importKodi(JSONObject(String(body)))))
                    path.size == 3 && path[0] == "kodi" && path[1] == "imports" ->
                        send(exchange, imports[path[2]] ?: throw NotFound("Import not found."))
                    else -> throw NotFound("Unknown endpoint.")
                }
            }
        } catch (error: NotFound) {
            send(exchange, JSONObject().put("error", error.message), 404)
        } catch (error: Exception) {
            send(exchange, JSONObject().put("error", error.message ?: error.toString()), 400)
        }
    }

    private class NotFound(message: String) : Exception(message)

    private fun collection(id: String) = collections.firstOrNull { it.getString("id") == id } ?: throw NotFound("Collection not found.")

    private fun item(collectionId: String, id: String) =
        items[collectionId].orEmpty().firstOrNull { it.getString("id") == id } ?: throw NotFound("Item not found.")

    private fun createCollection(request: JSONObject): JSONObject {
        val name = request.optString("name").trim()
        require(name.isNotEmpty()) { "Enter a collection name." }
        require(collections.none { it.getString("name").equals(name, true) }) { "A collection named '$name' already exists." }
        val collection = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("name", name)
            .put("type", request.optString("type").ifBlank { "Custom" })
            .put("fields", request.optJSONArray("fields") ?: JSONArray())
            .put("categories", request.optJSONArray("categories") ?: JSONArray())
        collections += collection
        items[collection.getString("id")] = mutableListOf()
        return detailsOf(collection)
    }

    private fun summaryOf(collection: JSONObject) = JSONObject()
        .put("id", collection.getString("id"))
        .put("name", collection.getString("name"))
        .put("type", collection.getString("type"))
        .put("itemCount", items[collection.getString("id")].orEmpty().size)

    private fun detailsOf(collection: JSONObject) = summaryOf(collection)
        .put("fields", collection.getJSONArray("fields"))
        .put("categories", collection.getJSONArray("categories"))

    // Multipart form parts by name: text as UTF-8, the "image" part as raw bytes.
    private fun multipart(exchange: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        require(boundary.isNotEmpty()) { "Expected a multipart form." }
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableMapOf<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, headerStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            val headers = String(body, headerStart, headerEnd - headerStart)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            parts[name] = body.copyOfRange(headerEnd + 4, next - 2)
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (index in from..data.size - pattern.size) {
            for (offset in pattern.indices) if (data[index + offset] != pattern[offset]) continue@outer
            return index
        }
        return -1
    }

    private fun saveItem(collection: JSONObject, existing: JSONObject?, form: Map<String, ByteArray>): JSONObject {
        fun text(name: String) = form[name]?.let { String(it, Charsets.UTF_8) }.orEmpty()
        val title = text("title").trim()
        require(title.isNotEmpty()) { "Enter a title." }
        val id = existing?.getString("id") ?: UUID.randomUUID().toString()
        val customValues = JSONObject(text("customValues").ifBlank { "{}" })
        val edit = JSONObject()
        listOf("itemCategory", "creator", "genre", "actors", "imdbId", "network", "location", "notes").forEach { edit.put(it, text(it).trim()) }
        listOf("year", "runtimeMinutes", "seasons", "totalEpisodes").forEach { edit.put(it, text(it).trim().toIntOrNull() ?: 0) }
        edit.put("rating", text("rating").trim().toDoubleOrNull() ?: 0.0)
        edit.put("addedDate", text("addedDate").ifBlank { existing?.getJSONObject("editValues")?.optString("addedDate").orEmpty() }
            .ifBlank { LocalDate.now().toString() })
        edit.put("customValues", customValues)
        val fields = JSONObject().put("Type", collection.getString("type"))
        customValues.keys().forEach { key -> customValues.optString(key).takeIf(String::isNotBlank)?.let { fields.put(key, it) } }
        val image = form["image"]
        var imageUrl = existing?.optString("imageUrl")?.takeIf(String::isNotBlank)
        if (image != null && image.isNotEmpty()) {
            images[id] = image
            imageUrl = "/api/items/$id/image?v=${UUID.randomUUID()}"
        } else if (text("removeImage") == "true") {
            images.remove(id)
            imageUrl = null
        }
        val item = JSONObject()
            .put("id", id)
            .put("collectionId", collection.getString("id"))
            .put("collectionName", collection.getString("name"))
            .put("collectionType", collection.getString("type"))
            .put("title", title)
            .put("subtitle", edit.getString("creator").ifBlank { edit.getInt("year").takeIf { it > 0 }?.toString() ?: collection.getString("type") })
            .put("description", text("description").trim())
            .put("isFavorite", text("isFavorite") == "true")
            .put("isWatched", text("isWatched") == "true")
            .put("imageUrl", imageUrl)
            .put("fields", fields)
            .put("editValues", edit)
        val list = items.getOrPut(collection.getString("id")) { mutableListOf() }
        if (existing == null) list += item else list[list.indexOf(existing)] = item
        return item
    }

    private fun itemSummary(item: JSONObject): JSONObject {
        val edit = item.getJSONObject("editValues")
        val custom = edit.getJSONObject("customValues")
        return JSONObject()
            .put("id", item.getString("id"))
            .put("title", item.getString("title"))
            .put("subtitle", item.getString("subtitle"))
            .put("year", edit.getInt("year").takeIf { it > 0 })
            .put("addedDate", edit.getString("addedDate"))
            .put("rating", edit.getDouble("rating"))
            .put("isFavorite", item.getBoolean("isFavorite"))
            .put("isWatched", item.getBoolean("isWatched"))
            .put("itemCategory", edit.getString("itemCategory"))
            .put("imageUrl", item.opt("imageUrl"))
            .put("comicSeriesTitle", if (item.getString("collectionType").equals("Comics", true)) item.getString("title") else "")
            .put("issueNumber", custom.optString("Issue number"))
            .put("gcdIssueId", custom.optString("GCD issue ID"))
            .put("genre", edit.getString("genre"))
    }

    private fun statistics(): JSONObject = JSONObject()
        .put("databaseLocation", "memory://collection-service-stand-in")
        .put("collections", JSONArray(collections.map { collection ->
            val list = items[collection.getString("id")].orEmpty()
            fun minutes(item: JSONObject) = item.getJSONObject("editValues").getInt("runtimeMinutes").toLong()
            val oldest = list.filter { it.getJSONObject("editValues").getInt("year") > 0 }
                .minByOrNull { it.getJSONObject("editValues").getInt("year") }
            JSONObject()
                .put("collectionId", collection.getString("id"))
                .put("name", collection.getString("name"))
                .put("type", collection.getString("type"))
                .put("totalItems", list.size)
                .put("totalMinutes", list.sumOf(::minutes))
                .put("totalPages", list.sumOf { it.getJSONObject("editValues").getJSONObject("customValues").optString("Pages").toLongOrNull() ?: 0L })
                .put("watchedCount", list.count { it.getBoolean("isWatched") })
                .put("watchedMinutes", list.filter { it.getBoolean("isWatched") }.sumOf(::minutes))
                .put("oldestItemTitle", oldest?.getString("title"))
                .put("oldestItemYear", oldest?.getJSONObject("editValues")?.getInt("year"))
        }))

    // Runs the whole import at once: movies and series from the database file go into the first Movies and
    // Series collections (made when missing); titles already there are skipped.
    private fun importKodi(database: JSONObject): String {
        require(database.optString("hostname").isNotBlank()) { "Enter the Kodi database host." }
        val source = JSONObject(File("stubs/collectionservice/kodi-database.json").readText())
        val status = JSONObject().put("id", UUID.randomUUID().toString()).put("state", "Completed").put("percent", 100)
        fun target(type: String) = collections.firstOrNull { it.getString("type").equals(type, true) }
            ?: createCollection(JSONObject().put("name", type).put("type", type)).let { collection(it.getString("id")) }
        var added = 0; var skipped = 0; var episodesFound = 0; var episodesAdded = 0
        for ((key, type) in listOf("movies" to "Movies", "series" to "Series")) {
            val records = source.getJSONArray(key)
            val collection = target(type)
            for (index in 0 until records.length()) {
                val record = records.getJSONObject(index)
                val recordEpisodes = record.optJSONArray("episodes") ?: JSONArray()
                episodesFound += recordEpisodes.length()
                if (items[collection.getString("id")].orEmpty().any { it.getString("title").equals(record.getString("title"), true) }) {
                    skipped++
                    continue
                }
                val form = listOf("title", "year", "runtimeMinutes", "genre", "location", "network")
                    .filter(record::has).associateWith { record.get(it).toString().toByteArray() }
                val item = saveItem(collection, null, form)
                episodes[item.getString("id")] = JSONArray((0 until recordEpisodes.length()).map {
                    JSONObject(recordEpisodes.getJSONObject(it).toString()).put("id", UUID.randomUUID().toString()).put("isWatched", false)
                })
                added++
                episodesAdded += recordEpisodes.length()
            }
        }
        status.put("message", "Imported $added titles from ${database.getString("hostname")}.")
            .put("moviesFound", source.getJSONArray("movies").length()).put("seriesFound", source.getJSONArray("series").length())
            .put("newItems", added).put("processedItems", added + skipped).put("addedItems", added).put("skippedItems", skipped)
            .put("episodesFound", episodesFound).put("newEpisodes", episodesAdded).put("processedEpisodes", episodesFound)
            .put("addedEpisodes", episodesAdded).put("skippedEpisodes", episodesFound - episodesAdded)
        imports[status.getString("id")] = status
        return status.getString("id")
    }

    private fun send(exchange: HttpExchange, value: Any, status: Int = 200) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
