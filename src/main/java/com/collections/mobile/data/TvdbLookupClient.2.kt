package com.collections.mobile.data

import org.json.JSONObject

internal fun tvdbArray(root: JSONObject, key: String): List<JSONObject> {
    val array = root.optJSONArray(key) ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let(::add)
        }
    }
}

private fun tvdbText(root: JSONObject, key: String, fallback: String = ""): String =
    if (root.isNull(key)) {
        fallback
    } else {
        // Both JSON null and blank text fall back, and so does the literal text "null".
        root.optString(key).takeIf { it.isNotBlank() && it != "null" } ?: fallback
    }

internal fun tvdbImdbId(root: JSONObject): String =
    (tvdbArray(root, "remoteIds") + tvdbArray(root, "remote_ids"))
        .firstNotNullOfOrNull { remote ->
            remote.optString("id")?.takeIf {
                // Only IMDb ids shaped like "tt" plus digits count. Both key spellings are
                // searched, and the first hit wins.
                remote.optString("sourceName").equals("IMDB", ignoreCase = true) &&
                    it.matches(Regex("tt\\d+", RegexOption.IGNORE_CASE))
            }
        }.orEmpty()

/**
 * Keeps the part after the last dash, so "series-81189" gives "81189". Non-numeric or non-positive
 * values give "".
 */
internal fun tvdbNumericId(id: String): String =
    id.substringAfterLast('-').toLongOrNull()?.takeIf { it > 0 }?.toString().orEmpty()

internal fun parseTvdbSearch(root: JSONObject, series: Boolean): List<ImdbSearchResult> =
    tvdbArray(root, "data")
        .filter { it.optString("type") == if (series) "series" else "movie" }
        .map {
            ImdbSearchResult(
                id = tvdbImdbId(it),
                title = tvdbText(it, "name", tvdbText(it, "title")),
                year = it.optInt("year"),
                type = if (series) "TV series" else "Movie",
                actors = tvdbText(it, "network"),
                imageUrl = tvdbText(it, "image_url", tvdbText(it, "thumbnail")),
                provider = MovieLookupProvider.TVDB,
                providerId = tvdbNumericId(tvdbText(it, "tvdb_id", tvdbText(it, "id"))),
                description = tvdbText(it, "overview")
            )
        }
        .filter { it.providerId.isNotBlank() && it.title.isNotBlank() }
        .distinctBy { it.providerId }
        .take(12)

private fun normalizeTitle(value: String): String =
    value.trim().replace(Regex("\\s+"), " ").lowercase()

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
    val description = data.optJSONObject("translations")
        ?.let { tvdbArray(it, "overviewTranslations") }
        .orEmpty()
        .sortedByDescending { it.optString("language") == "eng" }
        .map { tvdbText(it, "overview") }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
        .ifBlank { selected.description }
    // A top-level overview overrides the translated one. Tags are stripped and a few entities are
    // decoded.
    val cleanDescription = tvdbText(data, "overview", description)
        .replace(Regex("<[^>]+>"), "")
        .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
    val seasonType = data.optInt("defaultSeasonType")
    val title = tvdbText(data, "name", selected.title)
    val year = data.optInt("year", selected.year)
    val genre = tvdbArray(data, "genres")
        .map { tvdbText(it, "name") }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(" / ")
    fun people(vararg types: String) =
        characters.filter { types.any { type -> it.optString("peopleType").equals(type, true) } }
            .map { tvdbText(it, "personName") }.filter { it.isNotBlank() }.distinctBy { it.lowercase() }
            .joinToString(", ")
    val actors = people("Actor", "Guest Star")
    val writers = if (series) people("Creator", "Director", "Writer") else people("Director")
    val runtime = data.optInt("runtime", data.optInt("averageRuntime"))
    // Season 0 is excluded. When a default season type is set, only seasons of that type count.
    val seasons = tvdbArray(data, "seasons")
        .filter { it.optInt("number") > 0 && (seasonType == 0 || it.optJSONObject("type")?.optInt("id") == seasonType) }
    return ImdbTitleMetadata(
        imdbId = imdbId,
        title = title,
        year = year,
        description = cleanDescription,
        genre = genre,
        actors = actors,
        writers = writers,
        runtime = runtime,
        // TVDB provides no rating
        0.0,
        numberSeasons = seasons.map { it.optInt("number") }.distinct().size,
        numberEpisodes = tvdbArray(data, "episodes")
            .filter { it.optInt("seasonNumber") > 0 && it.optInt("number") > 0 }
            .map { it.optInt("seasonNumber") to it.optInt("number") }.distinct().size,
        productionCompanies = data.optJSONObject("originalNetwork")?.let { tvdbText(it, "name") }.orEmpty(),
        imageUrl = tvdbText(data, "image", selected.imageUrl)
    )
}
