// Stand-in for MusicBrainz's web service (release-group and barcode search, release-group and release
// lookups, releases browsed by release group) and the Cover Art Archive, whose front pictures redirect to
// archive.org as the real one's do. Not the real services: answers by searching stubs/lookups/music/musicbrainz.json.
package standin.lookups

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import standin.StandInWebServer
import standin.respond
import standin.lookups.MediaStandIns.json
import standin.lookups.MediaStandIns.objects
import standin.lookups.MediaStandIns.strings

/**
 * Answers MusicBrainz and Cover Art Archive requests from one fixed list of release groups, each
 * release paired with its group. A release found by id or barcode therefore also yields its
 * group's artists, and cover art redirects to an archive.org picture drawn in the release's
 * colour.
 */
object MusicLookupStandIn {
    private val groups by lazy { objects(MediaStandIns.data("music/musicbrainz.json").getJSONArray("releaseGroups")) }
    private val releases by lazy { groups.flatMap { group -> objects(group.getJSONArray("releases")).map { it to group } } }

    fun register() {
        StandInWebServer.register("musicbrainz.org", ::musicBrainz)
        StandInWebServer.register("coverartarchive.org", ::coverArt)
        StandInWebServer.register("archive.org", ::archive)
    }

    private fun musicBrainz(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = MediaStandIns.query(exchange)
        val inc = query["inc"].orEmpty().split('+', ' ').toSet()
        val search = query["query"]?.let(::terms)
        val body = when {
            path == "/ws/2/release-group" && search != null -> {
                // Only the releasegroup and artist fields are searched, as case-insensitive
                // substring tests, and every term must hold, so OR and other Lucene syntax have no
                // effect, unlike MusicBrainz's ranked search; release search knows only barcode.
                val found = groups.filter { group -> search.all { (field, value) -> groupMatches(group, field, value) } }
                // Search results are never paged or scored: limit and offset are ignored here,
                // though MusicBrainz pages its searches and scores each hit.
                JSONObject().put("count", found.size).put("release-groups", JSONArray(found.map { groupJson(it, setOf("artists")) }))
            }
            path == "/ws/2/release" && search != null -> {
                val found = releases.filter { (release, _) -> search.all { (field, value) -> field == "barcode" && release.optString("barcode") == value } }
                JSONObject().put("count", found.size)
                    .put("releases", JSONArray(found.map { (release, group) -> releaseJson(release, group, setOf("artists", "release-groups")) }))
            }
            path == "/ws/2/release" && query["release-group"] != null -> {
                val found = releases.filter { it.second.getString("id") == query["release-group"] }
                val offset = query["offset"]?.toIntOrNull() ?: 0
                val limit = query["limit"]?.toIntOrNull() ?: 25
                JSONObject().put("release-count", found.size).put("release-offset", offset)
                    .put("releases", JSONArray(found.drop(offset).take(limit).map { (release, group) -> releaseJson(release, group, inc) }))
            }
            path.startsWith("/ws/2/release-group/") ->
                groups.find { it.getString("id") == path.substringAfterLast('/') }?.let { groupJson(it, inc) }
            path.startsWith("/ws/2/release/") ->
                releases.find { it.first.getString("id") == path.substringAfterLast('/') }?.let { (release, group) -> releaseJson(release, group, inc) }
            else -> null
        }
        if (body == null) json(exchange, 404, JSONObject().put("error", "Not Found")) else json(exchange, 200, body)
    }

    /** Lucene terms such as releasegroup:"Harbor Lights" AND artist:"Tidewater" or barcode:123. */
    private fun terms(query: String): List<Pair<String, String>> =
        Regex("([\\w-]+):(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+))").findAll(query).map { match ->
            match.groupValues[1].lowercase() to match.groupValues[2].ifEmpty { match.groupValues[3] }.replace(Regex("\\\\(.)"), "$1")
        }.toList()

    private fun groupMatches(group: JSONObject, field: String, value: String): Boolean = when (field) {
        "releasegroup" -> group.getString("title").contains(value, ignoreCase = true)
        "artist" -> strings(group.getJSONArray("artists")).any { it.contains(value, ignoreCase = true) } ||
            artistCredit(group).joinToString("") { it.optString("name") + it.optString("joinphrase") }.contains(value, ignoreCase = true)
        else -> false
    }

    private fun artistCredit(group: JSONObject): List<JSONObject> {
        val names = strings(group.getJSONArray("artists"))
        return names.mapIndexed { index, name ->
            JSONObject().put("name", name).put("joinphrase", if (index < names.size - 1) " & " else "")
                .put("artist", JSONObject().put("name", name))
        }
    }

    private fun genres(item: JSONObject) = JSONArray(strings(item.optJSONArray("genres")).map { JSONObject().put("name", it).put("count", 1) })

    private fun groupJson(group: JSONObject, inc: Set<String>) = JSONObject()
        .put("id", group.getString("id"))
        .put("title", group.getString("title"))
        .put("first-release-date", group.optString("firstReleaseDate"))
        .put("primary-type", group.optString("primaryType"))
        .put("secondary-types", group.optJSONArray("secondaryTypes") ?: JSONArray())
        .put("disambiguation", group.optString("disambiguation"))
        .apply {
            if ("artists" in inc) put("artist-credit", JSONArray(artistCredit(group)))
            if ("genres" in inc) put("genres", genres(group))
            if ("releases" in inc) put("releases", JSONArray(objects(group.getJSONArray("releases")).map {
                JSONObject().put("id", it.getString("id")).put("title", it.getString("title")).put("date", it.optString("date"))
            }))
        }

    private fun releaseJson(release: JSONObject, group: JSONObject, inc: Set<String>) = JSONObject()
        .put("id", release.getString("id"))
        .put("title", release.getString("title"))
        .put("date", release.optString("date"))
        .put("barcode", release.optString("barcode"))
        .put("disambiguation", release.optString("disambiguation"))
        .apply {
            if ("artists" in inc) put("artist-credit", JSONArray(artistCredit(group)))
            if ("release-groups" in inc) put("release-group", groupJson(group, emptySet()))
            if ("genres" in inc) put("genres", genres(release))
            if ("labels" in inc) put("label-info", JSONArray(strings(release.optJSONArray("labels")).map {
                JSONObject().put("catalog-number", "").put("label", JSONObject().put("name", it))
            }))
            if ("media" in inc) put("media", JSONArray(strings(release.optJSONArray("formats")).mapIndexed { index, format ->
                JSONObject().put("position", index + 1).put("format", format)
            }))
            if ("url-rels" in inc) put("relations", JSONArray(objects(release.optJSONArray("urls")).map {
                JSONObject().put("type", "free streaming").put("target-type", "url").put("ended", it.optBoolean("ended"))
                    .put("url", JSONObject().put("resource", it.getString("resource")))
            }))
        }

    /** /release-group/{id}/front-250 or /release/{id}/front-500: redirects to the first release's picture. */
    private fun coverArt(exchange: HttpExchange) {
        // Any digits are accepted as a size and passed on to archive.org, where the Cover Art
        // Archive offers only 250, 500 and 1200; the picture is then drawn at that size, clamped
        // to 16 through 1200.
        val match = Regex("/(release-group|release)/([0-9a-f-]+)/front(?:-(\\d+))?").matchEntire(exchange.requestURI.path)
        val release = match?.destructured?.let { (kind, id) ->
            if (kind == "release") releases.find { it.first.getString("id") == id } else releases.find { it.second.getString("id") == id }
        }?.first?.getString("id")
        if (match == null || release == null) {
            exchange.respond(404, "text/plain", "No cover art found".toByteArray())
            return
        }
        val size = match.groupValues[3].ifEmpty { "1200" }
        MediaStandIns.redirect(exchange, 307, "https://archive.org/download/mbid-$release/mbid-$release-front_thumb$size.jpg")
    }

    private fun archive(exchange: HttpExchange) {
        val match = Regex("/download/mbid-([0-9a-f-]+)/mbid-[0-9a-f-]+-front_thumb(\\d+)\\.jpg").matchEntire(exchange.requestURI.path)
        val release = match?.let { found -> releases.find { it.first.getString("id") == found.groupValues[1] }?.first }
        if (match == null || release == null) return exchange.respond(404, "text/plain", "Not found".toByteArray())
        val size = match.groupValues[2].toInt().coerceIn(16, 1200)
        MediaStandIns.jpeg(exchange, release.getString("color"), size, size)
    }
}
