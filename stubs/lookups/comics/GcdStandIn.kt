// Stand-in for the Grand Comics Database that ComicLookupClient calls: the www.comics.org API (series/issue search,
// issue, series, series overview, publisher) and the cover files on files2.comics.org. Not the real service: each
// request is answered by searching gcd.json beside this file, five results a page; a session cookie that gcd.json
// does not list is refused as expired (HTTP 401). Covers are plain solid pictures made here.
package standin.comics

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
 * Answers the API host by matching the decoded path against four patterns in turn (issue search by
 * series name and number, single issue, series or its issue overview, publisher) and gives a JSON
 * 404 for any other path or an unknown id. The session cookie is checked before any path, so a
 * request without one is still served. gcd.json is read once on first use, but series and issues
 * are rebuilt from it on each access, with each issue paired with its series.
 */
object GcdStandIn {
    private const val API = "https://www.comics.org/api"
    private const val PAGE_SIZE = 5
    private val data by lazy { JSONObject(File("stubs/lookups/comics/gcd.json").readText()) }
    private val series get() = data.getJSONArray("series").objects()
    private val issues get() = series.flatMap { s -> s.getJSONArray("issues").objects().map { s to it } }

    fun start() {
        StandInWebServer.register("www.comics.org", ::api)
        StandInWebServer.register("files2.comics.org", ::cover)
    }

    private fun api(exchange: HttpExchange) {
        val session = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map(String::trim).firstOrNull { it.startsWith("sessionid=") }?.substringAfter('=')
        val sessions = data.getJSONArray("sessions").let { array -> (0 until array.length()).map(array::getString) }
        if (session != null && session !in sessions) {
            return exchange.respond(401, "application/json", """{"detail":"Session expired."}""".toByteArray())
        }
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8")
        val page = exchange.requestURI.rawQuery.orEmpty().substringAfter("page=", "1").toIntOrNull() ?: 1
        Regex("""^/api/series/name/(.+)/issue/([^/]+)/$""").find(path)?.let { match ->
            val (name, number) = match.destructured
            val found = issues.filter { (s, issue) -> s.getString("name").contains(name, ignoreCase = true) && issue.getString("number") == number }
            return exchange.page(found.map { (s, issue) -> searchEntry(s, issue) }, page)
        }
        Regex("""^/api/issue/(\d+)/$""").find(path)?.let { match ->
            val (s, issue) = issues.firstOrNull { it.second.getInt("id") == match.groupValues[1].toInt() } ?: return exchange.notFound()
            return exchange.json(issueRecord(s, issue))
        }
        Regex("""^/api/series/(\d+)/(overview/)?$""").find(path)?.let { match ->
            val s = series.firstOrNull { it.getInt("id") == match.groupValues[1].toInt() } ?: return exchange.notFound()
            val seriesIssues = s.getJSONArray("issues").objects()
            if (match.groupValues[2].isNotEmpty()) {
                return exchange.page(
                    seriesIssues.map { issue ->
                        JSONObject().put("number", issue.getString("number")).put("descriptor", issue.getString("number"))
                            .put("key_date", issue.getString("key_date")).put("publication_date", issue.getString("publication_date"))
                    },
                    page,
                )
            }
            return exchange.json(
                JSONObject()
                    .put("api_url", "$API/series/${s.getInt("id")}/")
                    .put("name", s.getString("name"))
                    .put("year_began", s.getInt("year_began"))
                    .put("publisher", "$API/publisher/${s.getInt("publisher")}/")
                    .put("dimensions", s.getString("dimensions"))
                    .put("language", s.getString("language"))
                    .put("issue_descriptors", JSONArray(seriesIssues.map { it.getString("number") })),
            )
        }
        Regex("""^/api/publisher/(\d+)/$""").find(path)?.let { match ->
            val publisher = data.getJSONArray("publishers").objects().firstOrNull { it.getInt("id") == match.groupValues[1].toInt() }
                ?: return exchange.notFound()
            return exchange.json(JSONObject().put("api_url", "$API/publisher/${publisher.getInt("id")}/").put("name", publisher.getString("name")))
        }
        exchange.notFound()
    }

    private fun cover(exchange: HttpExchange) {
        val id = Regex("""^/img/gcd/covers_by_id/\d+/w400/(\d+)\.jpg$""").find(exchange.requestURI.path)?.groupValues?.get(1)?.toInt()
        if (id == null || issues.none { it.second.getInt("id") == id }) return exchange.notFound()
        val image = BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 200, 300, IntArray(200 * 300) { id * 0x2F1B3 and 0xFFFFFF }, 0, 200)
        exchange.respond(200, "image/jpeg", ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray())
    }

    private fun seriesName(s: JSONObject) = "${s.getString("name")} (${s.getInt("year_began")} series)"

    private fun searchEntry(s: JSONObject, issue: JSONObject) = JSONObject()
        .put("api_url", "$API/issue/${issue.getInt("id")}/")
        .put("series_name", seriesName(s))
        .put("descriptor", issue.getString("number"))
        .put("publication_date", issue.getString("publication_date"))
        .put("series", "$API/series/${s.getInt("id")}/")

    private fun issueRecord(s: JSONObject, issue: JSONObject) = searchEntry(s, issue)
        .put("number", issue.getString("number"))
        .put("key_date", issue.getString("key_date"))
        .put("price", issue.getString("price"))
        .put("page_count", issue.getInt("page_count"))
        .put("indicia_publisher", issue.getString("indicia_publisher"))
        .put("isbn", issue.getString("isbn"))
        .put("story_set", issue.getJSONArray("stories"))
        .put("cover", "http://files1.comics.org/img/gcd/covers_by_id/${issue.getInt("id") / 1000}/w400/${issue.getInt("id")}.jpg")

    private fun HttpExchange.page(results: List<JSONObject>, page: Int) {
        val base = "https://www.comics.org${requestURI.rawPath}"
        json(
            JSONObject()
                .put("count", results.size)
                .put("next", if (page * PAGE_SIZE < results.size) "$base?page=${page + 1}" else JSONObject.NULL)
                .put("previous", if (page > 1) "$base?page=${page - 1}" else JSONObject.NULL)
                .put("results", JSONArray(results.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE))),
        )
    }

    private fun HttpExchange.json(body: JSONObject) = respond(200, "application/json", body.toString().toByteArray())

    private fun HttpExchange.notFound() = respond(404, "application/json", """{"detail":"Not found."}""".toByteArray())

    private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
}
