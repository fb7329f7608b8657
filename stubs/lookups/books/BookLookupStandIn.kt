// Stand-in for the book catalogues BookLookupClient calls: Open Library (openlibrary.org search.json and works,
// covers.openlibrary.org cover images) and BoekenBase's MCP server (boekenbase.nl/mcp, tools search_books and
// get_book, plus its cover files). Not the real services: each request is answered by searching books.json beside
// this file; covers are plain solid pictures made here. Served by the shared StandInWebServer.
package standin.books

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import standin.StandInWebServer
import standin.respond

/**
 * Unlike Open Library, search.json reads only the title, author, isbn and language terms of q and
 * ignores any other words. numFound counts only the docs left after the limit, not all matches,
 * and a request without fields gets empty docs instead of the default fields. Every POST to /mcp
 * is handled as a tools/call, whatever its method, so MCP requests such as initialize or
 * tools/list are not answered as an MCP server answers them.
 */
object BookLookupStandIn {
    private val data by lazy { JSONObject(File("stubs/lookups/books/books.json").readText()) }
    private val works get() = data.getJSONArray("openLibrary").objects()
    private val books get() = data.getJSONArray("boekenBase").objects()

    fun start() {
        StandInWebServer.register("openlibrary.org", ::openLibrary)
        StandInWebServer.register("covers.openlibrary.org", ::openLibraryCover)
        StandInWebServer.register("boekenbase.nl", ::boekenBase)
    }

    private fun openLibrary(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/search.json") {
            val params = exchange.query()
            val q = params["q"].orEmpty()
            val title = Regex("""title:"((?:[^"\\]|\\.)*)"""").find(q)?.groupValues?.get(1)?.unescape()
            val author = Regex("""author:"((?:[^"\\]|\\.)*)"""").find(q)?.groupValues?.get(1)?.unescape()
            val isbn = Regex("""isbn:(\S+)""").find(q)?.groupValues?.get(1)
            val languages = Regex("""language:(\w+)""").findAll(q).map { it.groupValues[1] }.toSet()
            val fields = params["fields"].orEmpty().split(',').filter(String::isNotBlank)
            val docs = works.filter { work ->
                (title == null || work.getString("title").contains(title, ignoreCase = true)) &&
                    (author == null || work.strings("author_name").any { it.contains(author, ignoreCase = true) }) &&
                    (isbn == null || work.strings("isbn").any { it.equals(isbn, ignoreCase = true) }) &&
                    (languages.isEmpty() || work.strings("language").any { it in languages })
            }.take(params["limit"]?.toIntOrNull() ?: 100)
                .map { work -> JSONObject().apply { fields.filter(work::has).forEach { put(it, work.get(it)) } } }
            exchange.json(JSONObject().put("numFound", docs.size).put("docs", JSONArray(docs)))
            return
        }
        val work = works.firstOrNull { "${it.getString("key")}.json" == path }
            ?: return exchange.respond(404, "application/json", """{"error":"notfound"}""".toByteArray())
        exchange.json(
            JSONObject()
                .put("key", work.getString("key"))
                .put("title", work.getString("title"))
                .put("covers", JSONArray().put(work.getInt("cover_i")))
                .put("description", work.get("description"))
                .put("subjects", work.getJSONArray("subject")),
        )
    }

    private fun openLibraryCover(exchange: HttpExchange) {
        val match = Regex("""^/b/id/(\d+)-([SML])\.jpg$""").find(exchange.requestURI.path)
        val id = match?.groupValues?.get(1)?.toInt()
        if (id == null || works.none { it.optInt("cover_i") == id }) {
            return exchange.respond(404, "text/plain", "no cover".toByteArray())
        }
        val scale = "SML".indexOf(match.groupValues[2]) + 1
        exchange.respond(200, "image/jpeg", solidJpeg(id.toString(), 60 * scale, 90 * scale))
    }

    // JSON-RPC over HTTP POST, answered as plain JSON (no event stream).
    private fun boekenBase(exchange: HttpExchange) {
        Regex("""^/covers/(\d{13})\.jpg$""").find(exchange.requestURI.path)?.let { match ->
            val isbn = match.groupValues[1]
            if (books.none { it.getString("isbn13") == isbn }) return exchange.respond(404, "text/plain", ByteArray(0))
            return exchange.respond(200, "image/jpeg", solidJpeg(isbn, 200, 300))
        }
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/mcp") {
            return exchange.respond(404, "text/plain", "not found".toByteArray())
        }
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val params = request.getJSONObject("params")
        val arguments = params.optJSONObject("arguments") ?: JSONObject()
        val answer: JSONObject? = when (params.getString("name")) {
            "search_books" -> {
                val words = arguments.optString("q").lowercase().split(Regex("""\s+""")).filter(String::isNotBlank)
                val language = arguments.optString("taal")
                val found = books.filter { book ->
                    (language.isBlank() || book.getString("taal").equals(language, ignoreCase = true)) &&
                        "${book.getString("titel")} ${book.getString("auteur")} ${book.getString("isbn13")}".lowercase()
                            .let { text -> words.all(text::contains) }
                }.take(arguments.optInt("limit", 12))
                JSONObject().put("totaal", found.size).put("resultaten", JSONArray(found.map(::searchEntry)))
            }
            "get_book" -> books.firstOrNull { it.getString("isbn13") == arguments.optString("isbn13") }?.let(::bookRecord)
            else -> null
        }
        val result = JSONObject()
            .put("isError", answer == null)
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", answer?.toString() ?: "Not found")))
        exchange.json(JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id")).put("result", result))
    }

    private fun searchEntry(book: JSONObject) = JSONObject()
        .put("isbn13", book.getString("isbn13"))
        .put("titel", book.getString("titel"))
        .put("auteur", book.getString("auteur"))
        .put("verschenen", book.getString("verschenen"))
        .put("nur", book.getString("nur"))
        .put("taal", book.getString("taal"))
        .put("web_url", "https://boekenbase.nl/boek/${book.getString("isbn13")}")
        .put("cover_urls", JSONObject().put("original", coverUrl(book)))

    private fun bookRecord(book: JSONObject) = JSONObject()
        .put("isbn13", book.getString("isbn13"))
        .put("title", book.getString("titel"))
        .put("web_url", "https://boekenbase.nl/boek/${book.getString("isbn13")}")
        .put("contributors", JSONArray(book.getString("auteur").split(", ").map { JSONObject().put("role", "A01").put("name", it) }))
        .put("pub_date", book.getString("verschenen"))
        .put("texts", JSONArray().put(JSONObject().put("text_type", "05").put("text", book.getString("flaptekst"))))
        .put("nur_main_name", book.getString("nur"))
        .put("keywords", book.getJSONArray("trefwoorden"))
        .put("publisher_name", book.getString("uitgever"))
        .put("page_count", book.getInt("paginas"))
        .put("taal", book.getString("taal"))
        .put("assets", JSONArray().put(JSONObject().put("kind", "vrk").put("url", coverUrl(book))))

    private fun coverUrl(book: JSONObject) = "https://boekenbase.nl/covers/${book.getString("isbn13")}.jpg"

    private fun HttpExchange.query(): Map<String, String> =
        requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun HttpExchange.json(body: JSONObject) = respond(200, "application/json", body.toString().toByteArray())

    private fun String.unescape() = replace("\\\"", "\"").replace("\\\\", "\\")

    private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

    private fun JSONObject.strings(name: String) = optJSONArray(name)?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty()

    private fun solidJpeg(seed: String, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, IntArray(width * height) { seed.hashCode() and 0xFFFFFF }, 0, width)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
