/*
 * Finds titles through a suggestion endpoint and then fills in details for one chosen result from
 * a metadata endpoint, plus a show lookup endpoint for series. search builds the request URL and
 * hands the reply to parseSearchResults, which filters and ranks it. getMetadata starts from the
 * fields of the chosen search result and replaces them with fetched values where those exist.
 * Every JSON fetch goes through readJson, which uses the injected loader if one is given and
 * otherwise calls open. Failures in the two metadata fetches are caught, while failures in search
 * and downloadImage reach the caller.
 */
package com.collections.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads IMDb suggestion and title metadata endpoints without WebView or tokens.
 */
class ImdbLookupClient(
    private val jsonLoader: ((String) -> JSONObject)? = null
) {
    /**
     * A blank query returns an empty list without a request. URLEncoder turns spaces into "+", so
     * they are rewritten as "%20" because the query sits in the URL path; for example "star wars"
     * becomes "star%20wars".
     */
    fun search(query: String, isSeries: Boolean, moviesOnly: Boolean = false): List<ImdbSearchResult> {
        if (query.isBlank()) return emptyList()
        val encoded = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name())
        val url = "https://v2.sg.media-imdb.com/suggestion/x/${encoded.replace("+", "%20")}.json"
        return parseSearchResults(readJson(url), isSeries, moviesOnly)
    }

    /**
     * Takes an already parsed root object, so the filtering can run on given JSON without a
     * network call.
     */
    internal fun parseSearchResults(
        root: JSONObject,
        isSeries: Boolean,
        moviesOnly: Boolean = false
    ): List<ImdbSearchResult> {
        val items = root.optJSONArray("d") ?: return emptyList()
        val mapped = buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val id = item.optString("id")
                val title = item.optString("l")
                // Entries whose id lacks a "tt" prefix or whose title is blank are dropped before
                // any type check.
                if (!id.startsWith("tt", ignoreCase = true) || title.isBlank()) continue
                val poster = item.optJSONObject("i")?.optString("imageUrl").orEmpty()
                val type = item.optString("qid")
                val kind = item.optString("q")
                val result = ImdbSearchResult(
                    id = id,
                    title = title,
                    year = item.optInt("y"),
                    mediaType = kind,
                    stars = item.optString("s"),
                    imageUrl = poster
                )
                // Each result is paired with its type-match flag so that filtering and ranking can
                // both use it.
                val matches = if (moviesOnly) matchesMovieType(type, kind) else matchesType(type, kind, isSeries)
                add(result to matches)
            }
        }
        // In series or movies-only mode only matching types are kept.
        val explicitFiltered = if (isSeries || moviesOnly) mapped.filter { it.second } else mapped
        // In the default mode, non-matching items are kept but placed last. For example, a
        // tvSeries hit stays but goes after the movies. The sort is stable, so each group keeps
        // its response order, and at most 12 results are returned.
        return explicitFiltered
            .sortedByDescending { it.second }
            .take(12)
            .map { it.first }
    }

    fun getMetadata(selected: ImdbSearchResult, isSeries: Boolean): ImdbTitleMetadata {
        var title = selected.title
        var year = selected.year
        var description = ""
        var genres = emptyList<String>()
        // Cast starts from the comma-separated stars text with blanks removed, so "A, B," gives
        // [A, B].
        var cast = selected.stars.split(',').map { it.trim() }.filter { it.isNotBlank() }
        var directors = emptyList<String>()
        var runtime = 0
        var rating = 0.0
        var seasonCount = 0
        var episodeCount = 0
        var network = ""
        var imageUrl = selected.imageUrl

        val type = if (isSeries) "series" else "movie"
        // Any failure, such as a non-2xx status or invalid JSON, becomes null, and the values from
        // the search result stay in place.
        val meta = runCatching {
            readJson("https://v3-cinemeta.strem.io/meta/$type/${selected.id}.json")
                .optJSONObject("meta")
        }.getOrNull()
        if (meta != null) {
            meta.optString("name").takeIf { it.isNotBlank() }?.let { title = it }
            // Takes the first year found, so "2011–2019" gives 2011; if no year is found, the
            // search year is kept.
            firstYear(meta.optString("year"))?.let { year = it }
            description = meta.optString("description")
            genres = stringArray(meta.optJSONArray("genre") ?: meta.optJSONArray("genres"))
            stringArray(meta.optJSONArray("cast")).takeIf { it.isNotEmpty() }?.let { cast = it }
            directors = stringArray(meta.optJSONArray("director"))
            // Writers stand in for directors only for series that list no director.
            if (directors.isEmpty() && isSeries) directors = stringArray(meta.optJSONArray("writer"))
            // Takes the first run of digits, so "142 min" gives 142, and no digits gives 0.
            runtime = firstNumber(meta.optString("runtime")) ?: 0
            rating = meta.optDouble("imdbRating", 0.0)
            if (imageUrl.isBlank()) imageUrl = meta.optString("poster")
            // Seasons are the distinct positive season numbers. Every video with a positive
            // episode or number adds one episode, and repeated entries are not merged.
            if (isSeries) {
                val seasons = linkedSetOf<Int>()
                val videos = meta.optJSONArray("videos") ?: JSONArray()
                for (index in 0 until videos.length()) {
                    val video = videos.optJSONObject(index) ?: continue
                    video.optInt("season").takeIf { it > 0 }?.let(seasons::add)
                    if (video.optInt("episode") > 0 || video.optInt("number") > 0) episodeCount++
                }
                seasonCount = seasons.size
            }
        }

        // The show lookup only fills runtime if it is still 0 or less. The network name falls back
        // to the web channel name.
        if (isSeries) {
            val show = runCatching {
                readJson("https://api.tvmaze.com/lookup/shows?imdb=${selected.id}")
            }.getOrNull()
            if (show != null) {
                if (runtime <= 0) runtime = show.optInt("averageRuntime", show.optInt("runtime"))
                network = show.optJSONObject("network")?.optString("name").orEmpty()
                if (network.isBlank()) {
                    network = show.optJSONObject("webChannel")?.optString("name").orEmpty()
                }
            }
        }

        // Duplicate names are removed ignoring case, keeping the first spelling, before the lists
        // are joined into text.
        return ImdbTitleMetadata(
            id = selected.id,
            title = title,
            year = year,
            description = description,
            genre = genres.distinctBy { it.lowercase() }.joinToString(" / "),
            actors = cast.distinctBy { it.lowercase() }.joinToString(", "),
            creator = directors.distinctBy { it.lowercase() }.joinToString(", "),
            runtimeMinutes = runtime,
            rating = rating,
            seasons = seasonCount,
            totalEpisodes = episodeCount,
            network = network,
            imageUrl = imageUrl
        )
    }

    /**
     * HTTP and IO errors reach the caller, and the connection is always closed.
     */
    fun downloadImage(url: String): ByteArray {
        val connection = open(url)
        return try {
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun readJson(url: String): JSONObject {
        // When a loader is injected, it replaces the network fetch completely.
        jsonLoader?.let { return it(url) }
        val connection = open(url)
        return try {
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reading responseCode sends the request. A non-2xx status closes the connection and throws,
     * so callers only receive open, successful connections. Connecting may take up to 15 seconds
     * and each read up to 20 seconds.
     */
    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "Collections/1.2 (Android; IMDb lookup)")
        connection.setRequestProperty("Accept", "application/json,image/*,*/*")
        if (connection.responseCode !in 200..299) {
            val code = connection.responseCode
            connection.disconnect()
            throw IOException("Lookup request failed with HTTP $code.")
        }
        return connection
    }

    /**
     * In series mode, the type id is used, or the media type if the id is blank; it is stripped to
     * letters and digits and compared ignoring case, so "TV mini-series" matches tvMiniSeries.
     * Otherwise, anything mentioning "series" in either field is rejected.
     */
    private fun matchesType(typeId: String, mediaType: String, isSeries: Boolean): Boolean {
        if (isSeries) {
            val normalized = (typeId.ifBlank { mediaType }).filter(Char::isLetterOrDigit)
            return normalized.equals("tvSeries", true) || normalized.equals("tvMiniSeries", true)
        }
        return !typeId.contains("series", true) && !mediaType.contains("series", true)
    }

    private fun matchesMovieType(typeId: String, mediaType: String): Boolean {
        val allowed = setOf(
            "movie",
            "feature",
            "featurefilm",
            "featuremovie",
            "tvmovie",
            "video",
            "short"
        )
        // The value is lowercased after stripping, so "TV Movie" becomes "tvmovie" and is
        // accepted.
        val normalized = typeId.ifBlank { mediaType }.filter(Char::isLetterOrDigit).lowercase()
        return normalized in allowed
    }

    /**
     * A null array gives an empty list. Entries are trimmed, and blank ones are skipped.
     */
    private fun stringArray(values: JSONArray?): List<String> =
        if (values == null) emptyList() else buildList {
            for (index in 0 until values.length()) {
                values.optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }

    /**
     * Only four-digit years from 1800 to 2199 are recognised.
     */
    private fun firstYear(value: String): Int? = Regex("(?:18|19|20|21)\\d{2}").find(value)?.value?.toIntOrNull()
    private fun firstNumber(value: String): Int? = Regex("\\d+").find(value)?.value?.toIntOrNull()
}
