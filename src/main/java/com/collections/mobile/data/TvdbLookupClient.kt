/*
 * Looks up movies and series through TheTVDB v4 API and turns search hits and extended title
 * records into ImdbSearchResult and ImdbTitleMetadata. Every request goes through get, which signs
 * in with the API key and optional PIN from settings. It caches the bearer token with the
 * credentials it was issued for and an expiry, and retries once after a 401. call performs the
 * HTTP exchange, or passes it to transport when one is supplied. getMetadata returns nothing
 * without an IMDb id, taken from TheTVDB, the selected result or a single exact IMDb match.
 */
package com.collections.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * settings is read again on every request, so a changed key or PIN applies without rebuilding the
 * client.
 */
class TvdbLookupClient(
    private val settings: () -> MovieLookupSettings,
    private val imdb: ImdbLookupClient = ImdbLookupClient(),
    private val transport: ((String, String, String, JSONObject?) -> JSONObject)? = null
) {
    private var token = ""
    /**
     * Key and PIN the cached token was issued for, compared untrimmed on each request.
     */
    private var credentials: Pair<String, String>? = null
    /**
     * Epoch milliseconds after which the token is renewed; 0 forces a new sign-in.
     */
    private var expires = 0L

    fun search(query: String, series: Boolean): List<ImdbSearchResult> {
        if (query.isBlank()) return emptyList()
        // Detects a trailing year from 1800 to 2199 in parentheses: "Alien (1979)" searches
        // "Alien" with year=1979, while "Alien (979)" is sent whole as the name.
        val yearMatch = Regex("""\s+\(((?:18|19|20|21)\d{2})\)$""").find(query.trim())
        // Both the match and the cut use the trimmed query, so the range lines up; take stops at
        // the whitespace before the parenthesis.
        val name = URLEncoder.encode(if (yearMatch == null) query.trim() else query.trim().take(yearMatch.range.first), "UTF-8")
        val type = if (series) "series" else "movie"
        val year = if (yearMatch == null) "" else "&year=${yearMatch.groupValues[1]}"
        return parseTvdbSearch(get("search?query=$name&type=$type&limit=12$year"), series)
    }
    fun getMetadata(selected: ImdbSearchResult, series: Boolean): ImdbTitleMetadata {
        // A provider id such as "series-81189" yields "81189"; blank means the id is unusable.
        val identifier = tvdbNumericId(selected.providerId)
        if (identifier.isBlank()) throw IOException("The selected TheTVDB title is invalid. Search again.")
        val data = get((if (series) "series/" else "movies/") + "$identifier/extended?meta=translations")
            .optJSONObject("data") ?: throw IOException("TheTVDB returned no title details. Try again.")
        val learnedImdb = tvdbImdbId(data)
        // IMDb id preference: TheTVDB remote ids, then the id already on the selected result, then
        // a single exact title and year match from the IMDb client.
        val resolved = learnedImdb.ifBlank { selected.id }.ifBlank {
            exactImdbMatch(imdb.search(selected.title, series, !series), selected.title, selected.year)
        }
        // Whole-string, case-insensitive check, so a blank or malformed id stops here before any
        // metadata is built.
        if (!resolved.matches(Regex("tt\\d+", RegexOption.IGNORE_CASE))) {
            throw IOException("No unambiguous IMDb link was found for this title. Try IMDb lookup or another result; the item has not been changed.")
        }
        return parseTvdbMetadata(data, selected, resolved, series)
    }
    /**
     * Synchronized because token, credentials and expires are shared mutable state, so concurrent
     * lookups run one at a time.
     */
    @Synchronized private fun get(path: String): JSONObject {
        val current = settings(); if (current.apiKey.isBlank()) throw IOException("Enter your TheTVDB API key in Settings > Movies and series. A subscriber-supported key also needs your PIN.")
        // A rejected token (HTTP 401) triggers one fresh sign-in and retry.
        for (attempt in 0..1) {
            // Signs in when there is no token, when the key or PIN differs from the ones it was
            // issued for, or once 25 days (2,160,000,000 ms) have passed.
            if (token.isBlank() || credentials != current.apiKey to current.subscriberPin || System.currentTimeMillis() >= expires) {
                val body = JSONObject().put("apikey", current.apiKey.trim()); if (current.subscriberPin.isNotBlank()) body.put("pin", current.subscriberPin.trim())
                // Login passes an empty bearer, so call sends no Authorization header; the token
                // is read from data.token.
                token = call("POST", "login", "", body).optJSONObject("data")?.optString("token").orEmpty()
                if (token.isBlank()) throw IOException("TheTVDB sign-in returned no access token. Check your API key and PIN.")
                credentials = current.apiKey to current.subscriberPin; expires = System.currentTimeMillis() + 25L * 86_400_000L
            }
            try {
                val response = call("GET", path, token, null)
                // Bodies without a status field pass; any status other than success is rejected
                // even with HTTP 200.
                if (response.has("status") && response.optString("status") != "success") throw IOException("TheTVDB could not complete this lookup. Try again later.")
                return response
            } catch (error: TvdbHttpError) {
                // Only a first-attempt 401 is retried; other statuses and a second 401 propagate
                // as TvdbHttpError.
                if (error.status != 401 || attempt > 0) throw error
                // Zeroing the expiry makes the next pass sign in again before retrying the same
                // path.
                expires = 0L
            }
        }
        throw IOException("TheTVDB sign-in failed. Check your API key and PIN.")
    }
    private fun call(method: String, path: String, bearer: String, body: JSONObject?): JSONObject {
        // A transport result is returned as it is, skipping the status-code check and parsing
        // below; get still applies its status-field check.
        transport?.let { return it(method, path, bearer, body) }
        val connection = URL("https://api4.thetvdb.com/v4/$path").openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx reply fails the status check; connecting times
            // out after 5 seconds and reading after 20.
            connection.requestMethod = method; connection.connectTimeout = 5_000; connection.readTimeout = 20_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "CollectHive/1.0 (Android; TheTVDB lookup)")
            if (bearer.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) { connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
            if (connection.responseCode !in 200..299) throw TvdbHttpError(connection.responseCode)
            // A malformed body raises JSONException, rethrown as a plain IOException; the
            // connection is disconnected on every path.
            return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } catch (error: JSONException) { throw IOException("TheTVDB returned an invalid response. Try again later.") } finally { connection.disconnect() }
    }
}

/**
 * A missing or non-array key gives an empty list, and non-object elements are skipped.
 */
internal fun tvdbArray(root: JSONObject, key: String): List<JSONObject> {
    val array = root.optJSONArray(key) ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let(::add)
        }
    }
}

/**
 * Returns fallback when the key is missing, JSON null, blank or the literal text "null";
 * non-string values come back as their string form.
 */
private fun tvdbText(root: JSONObject, key: String, fallback: String = ""): String =
    if (root.isNull(key)) {
        fallback
    } else {
        root.optString(key).takeIf { it.isNotBlank() && it != "null" } ?: fallback
    }

/**
 * Checks both remoteIds and remote_ids and returns the first id whose sourceName is IMDB in any
 * case and which is tt followed by digits, else an empty string.
 */
internal fun tvdbImdbId(root: JSONObject): String =
    (tvdbArray(root, "remoteIds") + tvdbArray(root, "remote_ids"))
        .firstNotNullOfOrNull { remote ->
            remote.optString("id")?.takeIf {
                remote.optString("sourceName").equals("IMDB", ignoreCase = true) &&
                    it.matches(Regex("tt\\d+", RegexOption.IGNORE_CASE))
            }
        }.orEmpty()

/**
 * Keeps the positive number after the last hyphen: "movie-12345" and "12345" give "12345", "007"
 * gives "7", and "abc" or "-0" give an empty string.
 */
internal fun tvdbNumericId(id: String): String =
    id.substringAfterLast('-').toLongOrNull()?.takeIf { it > 0 }?.toString().orEmpty()

/**
 * Keeps hits of the requested type, drops those without a numeric id or a title, keeps the first
 * of each duplicate id and returns at most 12; id is blank unless a remote IMDb id exists.
 */
internal fun parseTvdbSearch(root: JSONObject, series: Boolean): List<ImdbSearchResult> =
    tvdbArray(root, "data")
        .filter { it.optString("type") == if (series) "series" else "movie" }
        .map {
            ImdbSearchResult(
                id = tvdbImdbId(it),
                title = tvdbText(it, "name", tvdbText(it, "title")),
                year = it.optInt("year"),
                mediaType = if (series) "TV series" else "Movie",
                stars = tvdbText(it, "network"),
                imageUrl = tvdbText(it, "image_url", tvdbText(it, "thumbnail")),
                provider = MovieLookupProvider.TVDB,
                providerId = tvdbNumericId(tvdbText(it, "tvdb_id", tvdbText(it, "id"))),
                description = tvdbText(it, "overview")
            )
        }
        .filter { it.providerId.isNotBlank() && it.title.isNotBlank() }
        .distinctBy { it.providerId }
        .take(12)

/**
 * " The  Matrix" and "the matrix" both become "the matrix".
 */
private fun normalizeTitle(value: String): String =
    value.trim().replace(Regex("\\s+"), " ").lowercase()

/**
 * Returns the id only when exactly one result matches, so none or several, such as two same-title
 * films with no year given, yield an empty string; a year of 0 or less skips the year check.
 */
internal fun exactImdbMatch(
    results: List<ImdbSearchResult>,
    title: String,
    year: Int
): String =
    results.singleOrNull { result ->
        normalizeTitle(result.title) == normalizeTitle(title) &&
            (year <= 0 || year == result.year)
    }?.id.orEmpty()

internal fun parseTvdbMetadata(
    data: JSONObject,
    selected: ImdbSearchResult,
    imdbId: String,
    series: Boolean
): ImdbTitleMetadata {
    val characters = tvdbArray(data, "characters")
    // Translations in language eng sort first while the rest keep their order; the first non-blank
    // overview wins, else the search result's description.
    val description = data.optJSONObject("translations")
        ?.let { tvdbArray(it, "overviewTranslations") }
        .orEmpty()
        .sortedByDescending { it.optString("language") == "eng" }
        .map { tvdbText(it, "overview") }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
        .ifBlank { selected.description }
    // The top-level overview takes precedence over the translation; HTML tags are stripped and
    // four common entities decoded.
    val cleanDescription = tvdbText(data, "overview", description)
        .replace(Regex("<[^>]+>"), "")
        .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
    // 0 when absent, which turns off the season-type filter below.
    val seasonType = data.optInt("defaultSeasonType")
    val title = tvdbText(data, "name", selected.title)
    val year = data.optInt("year", selected.year)
    val genre = tvdbArray(data, "genres")
        .map { tvdbText(it, "name") }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(" / ")
    // Matches peopleType case-insensitively against any given type and drops repeated names
    // ignoring case, keeping the first spelling.
    fun people(vararg types: String) =
        characters.filter { types.any { type -> it.optString("peopleType").equals(type, true) } }
            .map { tvdbText(it, "personName") }.filter { it.isNotBlank() }.distinctBy { it.lowercase() }
            .joinToString(", ")
    val actors = people("Actor", "Guest Star")
    // Series credit creators, directors and writers; movies put only directors in the same creator
    // field.
    val writers = if (series) people("Creator", "Director", "Writer") else people("Director")
    // Uses runtime, else averageRuntime, else 0.
    val runtime = data.optInt("runtime", data.optInt("averageRuntime"))
    // Season 0 is excluded, and when a default season type is set only seasons of that type are
    // kept.
    val seasons = tvdbArray(data, "seasons")
        .filter { it.optInt("number") > 0 && (seasonType == 0 || it.optJSONObject("type")?.optInt("id") == seasonType) }
    // seasons counts distinct season numbers, and totalEpisodes counts distinct season and episode
    // pairs with both numbers above 0, so season 0 and repeated pairs are left out.
    return ImdbTitleMetadata(
        id = imdbId,
        title = title,
        year = year,
        description = cleanDescription,
        genre = genre,
        actors = actors,
        creator = writers,
        runtimeMinutes = runtime,
        // TVDB provides no rating
        rating = 0.0,
        seasons = seasons.map { it.optInt("number") }.distinct().size,
        totalEpisodes = tvdbArray(data, "episodes")
            .filter { it.optInt("seasonNumber") > 0 && it.optInt("number") > 0 }
            .map { it.optInt("seasonNumber") to it.optInt("number") }.distinct().size,
        network = data.optJSONObject("originalNetwork")?.let { tvdbText(it, "name") }.orEmpty(),
        imageUrl = tvdbText(data, "image", selected.imageUrl)
    )
}
