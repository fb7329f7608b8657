// Stand-in for the movie and series lookups: IMDb's title suggestions and poster pictures, Cinemeta's meta
// records, TVmaze's show lookup by IMDb id (a redirect to the show, as the real one answers), and TheTVDB v4
// (login, search, series and movie extended records, artwork). Not the real services: answers by searching
// stubs/lookups/movies/titles.json, with plain solid posters.
package standin.lookups

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import standin.StandInWebServer
import standin.lookups.MediaStandIns.json
import standin.lookups.MediaStandIns.objects
import standin.lookups.MediaStandIns.strings
import standin.respond

/**
 * Serves IMDb, Cinemeta, TVmaze and TheTVDB requests from one title list, read once on first use,
 * so every service sees the same titles under its own ids. Any TVDB call other than login needs a
 * token that login handed out earlier in the same process.
 */
object MovieLookupStandIn {
    private val data by lazy { MediaStandIns.data("movies/titles.json") }
    private val titles by lazy { objects(data.getJSONArray("titles")) }
    /**
     * Login tokens are random UUIDs kept for the life of the process and never expire, unlike
     * TheTVDB's tokens, which do.
     */
    private val tvdbTokens = ConcurrentHashMap.newKeySet<String>()

    fun register() {
        StandInWebServer.register("v2.sg.media-imdb.com", ::imdbSuggestions)
        StandInWebServer.register("m.media-amazon.com") { poster(it, Regex("/images/M/(tt\\d+)\\._V1_\\.jpg"), "imdb") }
        StandInWebServer.register("v3-cinemeta.strem.io", ::cinemeta)
        StandInWebServer.register("api.tvmaze.com", ::tvmaze)
        StandInWebServer.register("api4.thetvdb.com", ::tvdb)
        StandInWebServer.register("artworks.thetvdb.com") { poster(it, Regex("/banners/(?:series|movies)/(\\d+)/posters/1\\.jpg"), "tvdb") }
    }

    private fun isSeries(title: JSONObject) = title.getString("type") == "series"
    private fun imdbPoster(title: JSONObject) = "https://m.media-amazon.com/images/M/${title.getString("imdb")}._V1_.jpg"
    private fun tvdbPoster(title: JSONObject) =
        "https://artworks.thetvdb.com/banners/${if (isSeries(title)) "series" else "movies"}/${title.getInt("tvdb")}/posters/1.jpg"
    private fun plain(text: String) = text.replace(Regex("<[^>]+>"), "").replace("&amp;", "&")
    private fun years(title: JSONObject) = title.getInt("year").toString() + (title.optInt("endYear").takeIf { it > 0 }?.let { "–$it" } ?: "")

    /**
     * Every poster is a plain 200 by 300 JPEG in the title's colour, not real artwork, and an id
     * not in the list gives 404.
     */
    private fun poster(exchange: HttpExchange, path: Regex, key: String) {
        val id = path.matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
        val title = titles.find { it.get(key).toString() == id } ?: return exchange.respond(404, "text/plain", "Not found".toByteArray())
        MediaStandIns.jpeg(exchange, title.getString("color"), 200, 300)
    }

    /** /suggestion/x/{query}.json: titles whose words start with the query's words. */
    private fun imdbSuggestions(exchange: HttpExchange) {
        val query = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".json")
        val found = titles.filter { MediaStandIns.wordsMatch(it.getString("title"), query) }.take(8)
        json(exchange, 200, JSONObject().put("q", query).put("v", 1).put("d", JSONArray(found.mapIndexed { rank, title ->
            JSONObject().put("id", title.getString("imdb")).put("l", title.getString("title")).put("y", title.getInt("year"))
                .put("yr", years(title)).put("rank", rank + 1)
                .put("q", if (isSeries(title)) "TV series" else "feature").put("qid", if (isSeries(title)) "tvSeries" else "movie")
                .put("s", strings(title.getJSONArray("cast")).take(2).joinToString(", "))
                .put("i", JSONObject().put("imageUrl", imdbPoster(title)).put("width", 200).put("height", 300))
        })))
    }

    /** /meta/{movie|series}/{imdb id}.json */
    private fun cinemeta(exchange: HttpExchange) {
        val (type, id) = Regex("/meta/(movie|series)/(tt\\d+)\\.json").matchEntire(exchange.requestURI.path)?.destructured
            ?: return json(exchange, 404, JSONObject().put("err", "not found"))
        val title = titles.find { it.getString("imdb") == id && (type == "series") == isSeries(it) }
            ?: return json(exchange, 404, JSONObject().put("err", "not found"))
        val videos = title.getJSONArray("seasons").let { seasons ->
            (0 until seasons.length()).flatMap { index ->
                (1..seasons.getInt(index)).map { episode ->
                    JSONObject().put("id", "$id:${index + 1}:$episode").put("season", index + 1).put("episode", episode)
                        .put("number", episode).put("name", "Episode $episode")
                }
            }
        }
        json(exchange, 200, JSONObject().put("meta", JSONObject()
            .put("id", id).put("imdb_id", id).put("type", type).put("name", title.getString("title"))
            .put("year", years(title)).put("description", plain(title.getString("description")))
            .put("genre", title.getJSONArray("genres")).put("genres", title.getJSONArray("genres"))
            .put("cast", title.getJSONArray("cast")).put("director", title.getJSONArray("directors"))
            .put("writer", title.getJSONArray("writers"))
            .put("runtime", title.getInt("runtime").takeIf { it > 0 }?.let { "$it min" } ?: "")
            .put("imdbRating", title.getDouble("rating").toString()).put("poster", imdbPoster(title))
            .put("videos", JSONArray(videos))))
    }

    /** /lookup/shows?imdb=… redirects to /shows/{id}; TVmaze numbers the shows by their place in the data file. */
    private fun tvmaze(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/lookup/shows") {
            val imdb = MediaStandIns.query(exchange)["imdb"]
            val index = titles.indexOfFirst { isSeries(it) && it.getString("imdb") == imdb }
            if (index < 0) return exchange.respond(404, "application/json", "null".toByteArray())
            return MediaStandIns.redirect(exchange, 301, "https://api.tvmaze.com/shows/${index + 1}")
        }
        val index = Regex("/shows/(\\d+)").matchEntire(path)?.groupValues?.get(1)?.toInt()?.minus(1)
        val title = index?.let(titles::getOrNull)?.takeIf(::isSeries)
            ?: return json(exchange, 404, JSONObject().put("name", "Not Found").put("status", 404))
        fun named(key: String) = title.optString(key).takeIf(String::isNotBlank)?.let { JSONObject().put("name", it) } ?: JSONObject.NULL
        json(exchange, 200, JSONObject().put("id", index + 1).put("name", title.getString("title")).put("type", "Scripted")
            .put("runtime", title.getInt("runtime").takeIf { it > 0 } ?: JSONObject.NULL)
            .put("averageRuntime", title.getInt("runtime").takeIf { it > 0 } ?: JSONObject.NULL)
            .put("network", named("network")).put("webChannel", named("webChannel"))
            .put("externals", JSONObject().put("imdb", title.getString("imdb")).put("thetvdb", title.getInt("tvdb"))))
    }

    private fun tvdb(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v4/")
        val failure = { status: Int, message: String ->
            json(exchange, status, JSONObject().put("status", "failure").put("message", message).put("data", JSONObject.NULL))
        }
        if (path == "login" && exchange.requestMethod == "POST") {
            val body = JSONObject(exchange.requestBody.bufferedReader().readText())
            val known = objects(data.getJSONArray("tvdbApiKeys")).any {
                it.getString("apikey") == body.optString("apikey") && it.optString("pin") == body.optString("pin")
            }
            if (!known) return failure(401, "Unauthorized")
            val token = UUID.randomUUID().toString().also(tvdbTokens::add)
            return json(exchange, 200, JSONObject().put("status", "success").put("data", JSONObject().put("token", token)))
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (token !in tvdbTokens) return failure(401, "Unauthorized")
        val query = MediaStandIns.query(exchange)
        val extended = Regex("(series|movies)/(\\d+)/extended").matchEntire(path)
        when {
            path == "search" -> {
                // Search filters only by title words, type and year and ignores TheTVDB's other
                // search parameters, such as offset or language.
                val found = titles.filter { title ->
                    MediaStandIns.wordsMatch(title.getString("title"), query["query"].orEmpty()) &&
                        query["type"].let { it == null || it == title.getString("type") } &&
                        query["year"].let { it == null || it == title.getInt("year").toString() }
                }.take(query["limit"]?.toIntOrNull() ?: 50)
                json(exchange, 200, JSONObject().put("status", "success").put("data", JSONArray(found.map(::tvdbSearchRecord))))
            }
            extended != null -> {
                val (kind, id) = extended.destructured
                val title = titles.find { it.getInt("tvdb").toString() == id && isSeries(it) == (kind == "series") }
                    ?: return failure(404, "NotFoundException")
                json(exchange, 200, JSONObject().put("status", "success").put("data", tvdbExtended(title, query["meta"].orEmpty())))
            }
            else -> failure(404, "NotFoundException")
        }
    }

    private fun remoteIds(title: JSONObject) = JSONArray().put(JSONObject().put("id", title.getString("imdb")).put("type", 2).put("sourceName", "IMDB"))

    private fun tvdbSearchRecord(title: JSONObject): JSONObject {
        val type = title.getString("type")
        return JSONObject().put("objectID", "$type-${title.getInt("tvdb")}").put("id", "$type-${title.getInt("tvdb")}")
            .put("tvdb_id", title.getInt("tvdb").toString()).put("name", title.getString("title")).put("type", type)
            .put("year", title.getInt("year").toString()).put("network", title.optString("network"))
            .put("image_url", tvdbPoster(title)).put("thumbnail", tvdbPoster(title))
            .put("overview", plain(title.getString("description"))).put("remote_ids", remoteIds(title))
    }

    private fun tvdbExtended(title: JSONObject, meta: String): JSONObject {
        val people = strings(title.getJSONArray("cast")).map { it to "Actor" } +
            strings(title.getJSONArray("directors")).map { it to "Director" } +
            strings(title.getJSONArray("writers")).map { it to if (isSeries(title)) "Creator" else "Writer" }
        val record = JSONObject().put("id", title.getInt("tvdb")).put("name", title.getString("title"))
            .put("year", title.getInt("year").toString()).put("image", tvdbPoster(title)).put("remoteIds", remoteIds(title))
            .put("genres", JSONArray(strings(title.getJSONArray("genres")).mapIndexed { index, name -> JSONObject().put("id", index + 1).put("name", name) }))
            .put("characters", JSONArray(people.map { (name, type) -> JSONObject().put("personName", name).put("peopleType", type) }))
        // Every title gets a German and an English overview here, the German one being the English
        // text with a prefix, whereas TheTVDB lists only translations that exist.
        if (meta == "translations") {
            record.put("translations", JSONObject().put("overviewTranslations", JSONArray()
                .put(JSONObject().put("language", "deu").put("overview", "(Deutsch) " + title.getString("description")))
                .put(JSONObject().put("language", "eng").put("overview", title.getString("description")))))
        }
        if (!isSeries(title)) return record.put("runtime", title.getInt("runtime"))
        // Season records carry only a number and a type, with no ids or episodes, and there is
        // always a season 0 even when a show has no specials.
        val seasons = title.getJSONArray("seasons")
        // Official seasons (type 1) from 0 (specials) up, and the same seasons again as a DVD ordering (type 2).
        val seasonRecords = (0..seasons.length()).flatMap { number ->
            listOf(1 to "official", 2 to "dvd").map { (typeId, type) ->
                JSONObject().put("number", number).put("type", JSONObject().put("id", typeId).put("type", type))
            }
        }
        return record.put("averageRuntime", title.getInt("runtime")).put("defaultSeasonType", 1)
            .put("originalNetwork", title.optString("network").takeIf(String::isNotBlank)?.let { JSONObject().put("name", it) } ?: JSONObject.NULL)
            .put("seasons", JSONArray(seasonRecords))
    }
}
