package com.collections.mobile.data

import com.collections.mobile.ui.normalizeSpotifyAlbumUrl
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val MUSIC_BRAINZ_SEARCH_LIMIT = 100

internal fun musicBrainzReleaseBarcodeSearchUrl(barcode: String): String {
    // Checked before stripping, so letters make the call fail instead of being silently dropped.
    require(barcode.all { it in '0'..'9' || it == '-' || it.isWhitespace() }) {
        "Invalid album barcode"
    }
    // For example "0 12345-67890 5" becomes "012345678905", which is 12 digits.
    val normalizedBarcode = barcode.filter { it in '0'..'9' }
    require(normalizedBarcode.length in 8..14 && normalizedBarcode.all { it in '0'..'9' }) {
        "Invalid album barcode"
    }
    val query = URLEncoder.encode("barcode:$normalizedBarcode", StandardCharsets.UTF_8.name())
        .replace("+", "%20")
    return "https://musicbrainz.org/ws/2/release/?query=$query&fmt=json&limit=$MUSIC_BRAINZ_SEARCH_LIMIT"
}

internal fun musicBrainzReleaseGroupSearchUrl(title: String, artist: String): String? {
    val parts = buildList {
        if (title.isNotBlank()) add("releasegroup:\"${escapeMusicBrainzTerm(title.trim())}\"")
        if (artist.isNotBlank()) add("artist:\"${escapeMusicBrainzTerm(artist.trim())}\"")
    }
    if (parts.isEmpty()) return null
    val query = URLEncoder.encode(parts.joinToString(" AND "), StandardCharsets.UTF_8.name())
        .replace("+", "%20")
    return "https://musicbrainz.org/ws/2/release-group/?query=$query&fmt=json&limit=$MUSIC_BRAINZ_SEARCH_LIMIT"
}

/**
 * Backslashes are escaped first, since doing it after quotes would double the backslash added
 * before each quote.
 */
private fun escapeMusicBrainzTerm(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"")

private fun readGenres(json: JSONObject?): String {
    val genres = json?.optJSONArray("genres") ?: return ""
    val values = buildList {
        for (index in 0 until genres.length()) {
            val genre = genres.optJSONObject(index)
            val name = genre?.optString("name").orEmpty()
            if (name.isNotBlank()) add(name)
        }
    }
    // Names differing only in case collapse to the first spelling seen.
    return values.distinctBy { it.lowercase(Locale.ROOT) }.joinToString(" / ")
}

/**
 * Release genres win, and group genres are used only when the release yields none.
 */
fun musicBrainzGenres(
    release: JSONObject? = null,
    group: JSONObject? = null,
): String = readGenres(release).ifBlank { readGenres(group) }

fun parseMusicBrainzBarcodeReleases(root: JSONObject): List<AlbumSearchResult> {
    val releases = root.optJSONArray("releases") ?: JSONArray()
    // The sort below is stable, so results of equal rank keep the response order.
    return buildList {
        for (index in 0 until releases.length()) {
            val release = releases.optJSONObject(index) ?: continue
            val releaseId = release.optString("id")
            val releaseGroup = release.optJSONObject("release-group")
            // Prefers the release-group id and falls back to the release id when the group or its
            // id is missing.
            val id = releaseGroup?.optString("id").orEmpty().ifBlank { releaseId }
            val title = release.optString("title")
            if (id.isBlank() || releaseId.isBlank() || title.isBlank()) continue
            add(
                AlbumSearchResult(
                    musicBrainzReleaseId = id,
                    title = title,
                    artist = readArtistCredit(release),
                    releaseYear = readFirstYear(release.optString("date")),
                    releaseType = releaseGroup?.let(::readReleaseType).orEmpty(),
                    disambiguation = release.optString("disambiguation"),
                    coverArtUrl = "https://coverartarchive.org/${
                        if (releaseGroup?.optString("id").orEmpty().isBlank()) {
                            "release"
                        } else {
                            "release-group"
                        }
                    }/$id/front-250",
                    barcodeReleaseId = releaseId,
                ),
            )
        }
    }.sortedWith(
        compareBy<AlbumSearchResult> { albumLookupRank(it.releaseType) },
    )
}

private fun readArtistCredit(json: JSONObject): String {
    val credits = json.optJSONArray("artist-credit") ?: return ""
    return buildString {
        for (index in 0 until credits.length()) {
            val credit = credits.optJSONObject(index) ?: continue
            // The credited name wins over the artist's own name, and join phrases such as " & "
            // sit between names.
            append(credit.optString("name").ifBlank { credit.optJSONObject("artist")?.optString("name").orEmpty() })
            append(credit.optString("joinphrase"))
        }
    }.trim()
}

private fun readReleaseType(json: JSONObject): String {
    val values = buildList {
        json.optString("primary-type").takeIf(String::isNotBlank)?.let(::add)
        val secondary = json.optJSONArray("secondary-types") ?: JSONArray()
        for (index in 0 until secondary.length()) {
            secondary.optString(index).takeIf(String::isNotBlank)?.let(::add)
        }
    }
    return values.distinctBy { it.lowercase(Locale.ROOT) }.joinToString(" / ")
}

/**
 * Takes the first year from 1800 to 2199, so "1997-05-21" gives 1997 and no match gives 0.
 */
private fun readFirstYear(value: String): Int =
    Regex("(?:18|19|20|21)\\d{2}").find(value)?.value?.toIntOrNull() ?: 0

fun readSpotifyAlbumUrl(root: JSONObject): String? {
    val releases = root.optJSONArray("releases") ?: return null
    for (index in 0 until releases.length()) {
        val release = releases.optJSONObject(index) ?: continue
        val relations = release.optJSONArray("relations") ?: continue
        for (relationIndex in 0 until relations.length()) {
            val relation = relations.optJSONObject(relationIndex) ?: continue
            // Ended relations are skipped, and the first URL that normalizes wins across all
            // releases.
            if (!relation.optBoolean("ended")) {
                normalizeSpotifyAlbumUrl(
                    relation.optJSONObject("url")?.optString("resource").orEmpty(),
                )?.let { return it }
            }
        }
    }
    return null
}

// Albums sort first, singles last, everything else in between.
internal fun albumLookupRank(releaseType: String): Int =
    when (releaseType.substringBefore('/').trim().lowercase(Locale.ROOT)) {
        "album" -> 0
        "single" -> 2
        else -> 1
    }
