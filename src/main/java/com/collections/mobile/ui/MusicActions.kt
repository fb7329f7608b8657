/*
 * Infers a music medium from free-text format fields and builds Spotify app and web links for an
 * item's album or song. spotifyTarget tries an explicit Spotify field for the kind, then generic
 * Spotify fields, then the location. It links the first id that spotifyId accepts, or else builds
 * an encoded search. spotifyId is the one link parser shared by album normalization, song
 * detection and target building. Field names are matched ignoring case.
 */
package com.collections.mobile.ui

import java.net.URI
import java.net.URLEncoder

val musicMediumOptions = listOf("CD", "Vinyl", "Cassette", "Digital")

/**
 * Splits on slash, plus or semicolon and returns the medium of the first part that matches, so "LP
 * + Download" gives Vinyl.
 */
fun musicMediumFromFormat(format: String): String? =
    format.split('/', '+', ';')
        .firstNotNullOfOrNull { part ->
            when {
                part.contains(Regex("\\b(?:CD(?:-R(?:W)?)?|SACD|Compact Disc)\\b", RegexOption.IGNORE_CASE)) -> "CD"
                part.contains(Regex("\\b(?:Vinyl|LP)\\b", RegexOption.IGNORE_CASE)) -> "Vinyl"
                part.contains(Regex("\\b(?:Cassette|Microcassette)\\b", RegexOption.IGNORE_CASE)) -> "Cassette"
                part.contains(Regex("\\b(?:Digital|Download|File)\\b", RegexOption.IGNORE_CASE)) -> "Digital"
                else -> null
            }
        }

fun Map<String, String>.withInferredMusicMedium(): Map<String, String> {
    // Reuses an existing key in any case, so a blank "medium" entry is filled rather than joined
    // by a second "Medium".
    val key = keys.find { it.equals("Medium", true) } ?: "Medium"
    return if (this[key].isNullOrBlank()) {
        val format = entries.find { it.key.equals("Format", true) }?.value.orEmpty()
        // The map comes back unchanged when the format names no medium.
        musicMediumFromFormat(format)?.let { this + (key to it) } ?: this
    } else {
        this
    }
}

const val SPOTIFY_ALBUM_FIELD = "Spotify album URL"

fun normalizeSpotifyAlbumUrl(link: String) =
    spotifyId(link, SpotifyKind.ALBUM)?.let { "https://open.spotify.com/album/$it" }

fun hasSeparateSpotifySong(title: String, values: Map<String, String>, location: String): Boolean {
    val song = values.entries.find { it.key.equals("Song", true) || it.key.equals("Track", true) }?.value.orEmpty()
    val album = values.entries.find { it.key.equals("Album", true) }?.value.orEmpty()
    // The result is false only when there is no song or track, the album is blank or equals the
    // title, and no value or location parses as a song link.
    if (song.isBlank() && (album.isBlank() || album.trim().equals(title.trim(), true))) {
        val candidates = values.values + location
        return candidates.any { spotifyId(it, SpotifyKind.SONG) != null }
    }
    return true
}

/**
 * Yields the trimmed value of the first listed name that has non-blank content, or an empty
 * string.
 */
private fun spotifyTargetValue(map: Map<String, String>, vararg names: String): String =
    names.firstNotNullOfOrNull { name ->
        map.entries.find { it.key.equals(name, true) }?.value?.trim()?.takeUnless { it.isBlank() }
    }.orEmpty()

/**
 * 'Say "Hi"  Now' becomes 'Say Hi Now', so the term fits inside a quoted search field.
 */
private fun spotifyTargetTerm(value: String): String =
    value.replace('"', ' ').replace(Regex("\\s+"), " ").trim()

internal fun spotifyTarget(
    title: String,
    creator: String,
    values: Map<String, String>,
    location: String,
    kind: SpotifyKind,
): SpotifyTarget {
    val album = spotifyTargetValue(values, "Album")
    val target = if (kind == SpotifyKind.ALBUM) album.ifBlank { title } else spotifyTargetValue(values, "Song", "Track").ifBlank { title }
    val candidates = buildList {
        if (kind == SpotifyKind.ALBUM) add(spotifyTargetValue(values, SPOTIFY_ALBUM_FIELD, "Spotify album"))
        else add(spotifyTargetValue(values, "Spotify song URL", "Spotify track URL", "Spotify song", "Spotify track"))
        add(spotifyTargetValue(values, "Spotify URL", "Spotify"))
        add(location)
    }
    candidates.firstNotNullOfOrNull { spotifyId(it, kind) }?.let { id ->
        return SpotifyTarget(target, "spotify:${kind.resource}:$id", "https://open.spotify.com/${kind.resource}/$id")
    }
    val artist = creator.ifBlank { spotifyTargetValue(values, "Artist") }
    val query = buildList {
        add("""${kind.resource}:"${spotifyTargetTerm(target)}"""")
        if (artist.isNotBlank()) add("artist:\"${spotifyTargetTerm(artist)}\"")
        // The album filter is skipped when it would only repeat the target.
        if (kind == SpotifyKind.SONG && album.isNotBlank() && !album.equals(target, true)) {
            add("album:\"${spotifyTargetTerm(album)}\"")
        }
    }.joinToString(" ")
    // Spaces come out of URLEncoder as plus and are rewritten to %20, while literal pluses are
    // already %2B.
    val encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
    return SpotifyTarget(target, "spotify:search:$encoded", "https://open.spotify.com/search/$encoded")
}

// Extracts the 22-character Spotify id from a spotify: URI or an open.spotify.com link.
private fun spotifyId(link: String, kind: SpotifyKind): String? {
    val value = link.trim()
    // The URI must match whole, with exactly 22 letters or digits after the kind's resource.
    val appUri = Regex("spotify:${kind.resource}:([A-Za-z0-9]{22})", RegexOption.IGNORE_CASE).matchEntire(value)
    if (appUri != null) return appUri.groupValues[1]
    // Strings that cannot be parsed give null instead of throwing.
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    // A null scheme or host fails these checks too.
    if (uri.scheme?.lowercase() !in setOf("https", "http") ||
        !uri.host.equals("open.spotify.com", true) ||
        uri.userInfo != null
    ) {
        return null
    }
    // The path may hold one intl- locale segment such as "/intl-de" and a trailing slash, while
    // the query string is ignored.
    return Regex("/(?:intl-[A-Za-z-]{2,8}/)?${kind.resource}/([A-Za-z0-9]{22})/?", RegexOption.IGNORE_CASE)
        .matchEntire(uri.path.orEmpty())
        ?.groupValues
        ?.get(1)
}
