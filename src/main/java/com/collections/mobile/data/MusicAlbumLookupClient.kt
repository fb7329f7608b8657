/*
 * Looks up albums on MusicBrainz by title and artist text or by barcode, turns the JSON replies
 * into AlbumSearchResult lists ranked albums first, then expands a chosen result into
 * AlbumMetadata with genres, labels, formats, Cover Art Archive image links and a Spotify album
 * link. Every MusicBrainz read goes through readMusicBrainzJson, which runs network requests one
 * at a time under a shared lock and spaces them apart, unless an injected jsonLoader answers
 * instead. Search results and downloaded image bytes sit in small access-ordered caches, each
 * guarded by synchronizing on its own map. Top-level functions build the query URLs and parse
 * barcode replies; getMetadata hands off to getReleaseMetadata when the chosen result carries a
 * releaseId, which barcode parsing fills and text search does not set.
 */
package com.collections.mobile.data

import com.collections.mobile.ui.normalizeSpotifyAlbumUrl
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * When jsonLoader is non-null it answers every JSON read in place of the network and skips the
 * request spacing; downloadImage still goes to the network.
 */
class MusicAlbumLookupClient(
  private val jsonLoader: ((String) -> JSONObject)? = null,
) {
  /**
   * Guards lastMusicBrainzRequestMillis and makes network JSON reads run one after another.
   */
  private val requestLock = Any()
  private var lastMusicBrainzRequestMillis = 0L
  /**
   * The true flag turns on access order, so keys.first() is the least recently used entry;
   * eviction in cachedSearch and downloadImage depends on this.
   */
  private val searchCache = LinkedHashMap<String, CachedSearch>(16, 0.75f, true)
  private val thumbnailCache = LinkedHashMap<String, ByteArray>(16, 0.75f, true)

  fun getSpotifyAlbumUrl(releaseGroupId: String): String? {
  // Invalid IDs return null without any request; valid ones are rewritten in canonical lowercase
  // UUID form.
  val groupId = runCatching { UUID.fromString(releaseGroupId).toString() }.getOrNull() ?: return null
  // One 40-second budget covers all pages; each request gets at most 15 seconds of it, e.g. with 3
  // seconds left the timeout is 3000 ms.
  val endNanos = System.nanoTime() + 40_000_000_000L
  var offset = 0
  // Pages of 100 at offsets 0 to 400, so at most five requests.
  while (offset < 500) {
    val remainingMillis = ((endNanos - System.nanoTime()) / 1_000_000).toInt()
    if (remainingMillis <= 0) throw SocketTimeoutException("Spotify album lookup timed out. Please retry.")
    val url = "https://musicbrainz.org/ws/2/release?release-group=$groupId&inc=url-rels&limit=100&offset=$offset&fmt=json"
    val response = readMusicBrainzJson(url, minOf(15_000, remainingMillis))
    readSpotifyAlbumUrl(response)?.let { return it }
    val releaseCount = response.optInt("release-count")
    // With release-count 230 the offsets are 0, 100 and 200, and the loop stops there because 300
    // >= 230; a missing count reads as 0 and stops after the first page.
    if (offset + 100 >= releaseCount) break
    offset += 100
  }
  return null
  }

  fun search(title: String, artist: String): List<AlbumSearchResult> {
    // A null URL means both fields were blank, so no request is made.
    val url = musicBrainzReleaseGroupSearchUrl(title, artist) ?: return emptyList()
    // Trimmed, lowercased key, so "Abbey Road " and "abbey road" share one cache entry.
    val key = "text:${title.trim().lowercase()}|${artist.trim().lowercase()}"
    return cachedSearch(key) {
      val response = readMusicBrainzJson(url)
      val groups = response.optJSONArray("release-groups") ?: JSONArray()
      (0 until groups.length()).mapNotNull { index ->
        val group = groups.optJSONObject(index) ?: return@mapNotNull null
        val id = group.optString("id")
        val itemTitle = group.optString("title")
        // Groups without an id or title are dropped, not reported.
        if (id.isBlank() || itemTitle.isBlank()) return@mapNotNull null
        // The cover URL is built from the id alone; whether art exists is not checked here.
        AlbumSearchResult(
          id = id,
          title = itemTitle,
          artist = artistCredit(group),
          year = firstYear(group.optString("first-release-date")),
          releaseType = releaseType(group),
          disambiguation = group.optString("disambiguation"),
          imageUrl = "https://coverartarchive.org/release-group/$id/front-250",
        )
      }.sortedBy { albumLookupRank(it.releaseType) }
    }
  }

  fun searchByBarcode(barcode: String): List<AlbumSearchResult> {
    val value = barcode.trim()
    // Only 8 to 14 plain digits pass, so the URL builder's require checks never throw on this
    // path.
    if (value.length !in 8..14 || value.any { it !in '0'..'9' }) return emptyList()
    return cachedSearch("barcode:$value") {
      parseMusicBrainzBarcodeReleases(readMusicBrainzJson(musicBrainzReleaseBarcodeSearchUrl(value)))
    }
  }

  /**
   * Reuses results younger than five minutes; load runs outside the lock, so two threads missing
   * at once may both query.
   */
  private fun cachedSearch(key: String, load: () -> List<AlbumSearchResult>): List<AlbumSearchResult> {
    synchronized(searchCache) {
      searchCache[key]?.takeIf { System.nanoTime() - it.storedAt < 300_000_000_000L }?.let { return it.results }
    }
    val results = load()
    synchronized(searchCache) {
      // Empty results are not stored, so a search that found nothing is retried next time.
      if (results.isNotEmpty()) searchCache[key] = CachedSearch(results, System.nanoTime())
      // Caps the cache at 24 by evicting least recently accessed keys; expired entries stay until
      // evicted or overwritten.
      while (searchCache.size > 24) searchCache.remove(searchCache.keys.first())
    }
    return results
  }

  fun getMetadata(selected: AlbumSearchResult): AlbumMetadata {
    if (selected.releaseId.isNotBlank()) return getReleaseMetadata(selected)
    // One request returns the group with its artists, genres and release list.
    val metadataUrl = "https://musicbrainz.org/ws/2/release-group/${selected.id}?inc=artists+genres+releases&fmt=json"
    val group = readMusicBrainzJson(metadataUrl)
    val title = group.optString("title").ifBlank { selected.title }
    val artist = artistCredit(group).ifBlank { selected.artist }
    val year = firstYear(group.optString("first-release-date")).takeIf { it > 0 } ?: selected.year
    var genres = musicBrainzGenres(group = group)
    var releaseTypeText = releaseType(group)
    val releaseItems = group.optJSONArray("releases") ?: JSONArray()
    val releaseIds = (0 until releaseItems.length())
      .mapNotNull { releaseItems.optJSONObject(it)?.optString("id")?.takeIf(String::isNotBlank) }

    var firstRelease: JSONObject? = null
    var releaseLabels = ""
    // When the group has no genres, up to four releases are fetched to find some; otherwise one
    // release is read only for labels and formats.
    val releaseLookupLimit = if (genres.isBlank()) 4 else 1
    for (releaseId in releaseIds.take(releaseLookupLimit)) {
      // A failed release read is skipped rather than failing the whole lookup.
      val release = runCatching {
        readMusicBrainzJson("https://musicbrainz.org/ws/2/release/$releaseId?inc=genres+labels+media&fmt=json")
      }.getOrNull() ?: continue
      if (firstRelease == null) firstRelease = release
      // Release genres win; the release's embedded group, then the fetched group, are fallbacks.
      if (genres.isBlank()) genres = musicBrainzGenres(release, release.optJSONObject("release-group") ?: group)
      if (genres.isNotBlank()) break
    }
    firstRelease?.let { release ->
      releaseLabels = labels(release)
      val formats = mediaFormats(release)
      // Media formats replace the release type, e.g. "CD / Vinyl" replaces "Album".
      if (formats.isNotBlank()) releaseTypeText = formats
    }

    val artworkUrl = "https://coverartarchive.org/release-group/${selected.id}/front-500"
    // Any failure, including the 40-second timeout, yields an empty link instead of failing the
    // metadata.
    val spotifyUrl = runCatching { getSpotifyAlbumUrl(selected.id) }.getOrNull().orEmpty()
    return AlbumMetadata(
      id = selected.id,
      title = title,
      artist = artist,
      year = year,
      genre = genres,
      format = releaseTypeText,
      label = releaseLabels,
      description = group.optString("disambiguation").ifBlank { selected.disambiguation },
      imageUrl = artworkUrl,
      spotifyAlbumUrl = spotifyUrl,
    )
  }

  private fun getReleaseMetadata(selected: AlbumSearchResult): AlbumMetadata {
    val release = readMusicBrainzJson(
      "https://musicbrainz.org/ws/2/release/${selected.releaseId}?inc=artists+genres+labels+media+release-groups+url-rels&fmt=json",
    )
    val group = release.optJSONObject("release-group")
    val releaseGroupId = group?.optString("id")?.takeIf(String::isNotBlank) ?: selected.id
    // Barcode parsing sets id to the release id when no group exists, so equal ids together with
    // no group id mark a release with no group to store.
    val hasPersistentReleaseGroup = group?.optString("id").orEmpty().isNotBlank() || selected.id != selected.releaseId
    // The id stays empty for a release without a group; the image then uses the release path with
    // that release id.
    return AlbumMetadata(
      id = if (hasPersistentReleaseGroup) releaseGroupId else "",
      title = release.optString("title").ifBlank { selected.title },
      artist = artistCredit(release).ifBlank { selected.artist },
      year = firstYear(release.optString("date")).takeIf { it > 0 } ?: selected.year,
      genre = musicBrainzGenres(release, group),
      format = mediaFormats(release).ifBlank { group?.let(::releaseType).orEmpty().ifBlank { selected.releaseType } },
      label = labels(release),
      description = release.optString("disambiguation").ifBlank { selected.disambiguation },
      imageUrl = "https://coverartarchive.org/${if (hasPersistentReleaseGroup) "release-group" else "release"}/$releaseGroupId/front-500",
      spotifyAlbumUrl = readSpotifyAlbumUrlFromRelease(release) ?: if (hasPersistentReleaseGroup) {
        // Paging through the group's releases runs only when the release has no usable Spotify
        // relation of its own.
        runCatching { getSpotifyAlbumUrl(releaseGroupId) }.getOrNull().orEmpty()
      } else {
        ""
      },
    )
  }

  fun downloadImage(url: String): ByteArray {
    // Cached bytes are returned without a request.
    synchronized(thumbnailCache) { thumbnailCache[url] }?.let { return it }
    // Image downloads skip the MusicBrainz lock and spacing and get a 10-second timeout.
    val connection = open(url, acceptsJson = false, requestMillis = 10_000)
    return try {
      connection.inputStream.use { it.readBytes() }
    } finally {
      connection.disconnect()
    }.also { bytes ->
      synchronized(thumbnailCache) {
        thumbnailCache[url] = bytes
        // Same 24-entry least-recently-used cap as the search cache.
        while (thumbnailCache.size > 24) thumbnailCache.remove(thumbnailCache.keys.first())
      }
    }
  }

  private fun readMusicBrainzJson(url: String, requestMillis: Int = 25_000): JSONObject {
    jsonLoader?.let { return it(url) }
    synchronized(requestLock) {
      // Keep consecutive MusicBrainz requests at least 1.1 seconds apart.
      val waitMillis = 1_100L - (System.currentTimeMillis() - lastMusicBrainzRequestMillis)
      // The sleep happens while holding the lock, so other callers queue behind it; e.g. a request
      // 400 ms after the last waits 700 ms.
      if (waitMillis > 0L) Thread.sleep(waitMillis)
      val connection = open(url, acceptsJson = true, requestMillis = requestMillis)
      return try {
        val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Stamped only after the body is read, so a failed request leaves the previous time and
        // the next one may run sooner.
        lastMusicBrainzRequestMillis = System.currentTimeMillis()
        JSONObject(text)
      } finally {
        connection.disconnect()
      }
    }
  }

  private fun open(url: String, acceptsJson: Boolean, requestMillis: Int = 25_000): HttpURLConnection {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
      // The connect timeout never exceeds 15 seconds; the read timeout takes the full budget.
      connectTimeout = minOf(15_000, requestMillis)
      readTimeout = requestMillis
      instanceFollowRedirects = true
      setRequestProperty("User-Agent", "Collections/1.0 (Android album lookup)")
      setRequestProperty("Accept", if (acceptsJson) "application/json" else "image/*,*/*")
    }
    // Reading responseCode sends the request; non-2xx replies disconnect and throw IOException.
    if (connection.responseCode !in 200..299) {
      val statusCode = connection.responseCode
      connection.disconnect()
      throw IOException("Album lookup request failed with HTTP $statusCode.")
    }
    return connection
  }

  /**
   * Joins each credited name, or the artist's name when that is blank, with its joinphrase; "A" +
   * " & " + "B" gives "A & B", and trim removes trailing spaces.
   */
  private fun artistCredit(value: JSONObject): String {
    val credits = value.optJSONArray("artist-credit") ?: return ""
    return buildString {
      for (index in 0 until credits.length()) {
        val credit = credits.optJSONObject(index) ?: continue
        append(credit.optString("name").ifBlank { credit.optJSONObject("artist")?.optString("name").orEmpty() })
        append(credit.optString("joinphrase"))
      }
    }.trim()
  }

  /**
   * storedAt holds System.nanoTime(), compared against the five-minute limit in cachedSearch.
   */
  private data class CachedSearch(val results: List<AlbumSearchResult>, val storedAt: Long)

  /**
   * Returns the first relation that has not ended and that normalizeSpotifyAlbumUrl accepts.
   */
  private fun readSpotifyAlbumUrlFromRelease(release: JSONObject): String? {
  val relations = release.optJSONArray("relations") ?: return null
  for (index in 0 until relations.length()) {
    val relation = relations.optJSONObject(index) ?: continue
    if (relation.optBoolean("ended")) continue
    val resource = relation.optJSONObject("url")?.optString("resource").orEmpty()
    normalizeSpotifyAlbumUrl(resource)?.let { return it }
  }
    return null
  }

  /**
   * Primary "Album" with secondary ["Live", "album"] gives "Album / Live"; the first spelling of a
   * duplicate is kept.
   */
  private fun releaseType(value: JSONObject): String {
    val parts = mutableListOf<String>()
    value.optString("primary-type").takeIf(String::isNotBlank)?.let(parts::add)
    val secondary = value.optJSONArray("secondary-types") ?: JSONArray()
    for (index in 0 until secondary.length()) {
      secondary.optString(index).takeIf(String::isNotBlank)?.let(parts::add)
    }
    return parts.distinctBy { it.lowercase() }.joinToString(" / ")
  }

  /**
   * Distinct label names, compared ignoring case, joined with commas.
   */
  private fun labels(release: JSONObject): String {
    val items = release.optJSONArray("label-info") ?: JSONArray()
    return (0 until items.length())
      .mapNotNull { items.optJSONObject(it)?.optJSONObject("label")?.optString("name")?.takeIf(String::isNotBlank) }
      .distinctBy { it.lowercase() }
      .joinToString(", ")
  }

  /**
   * Distinct medium formats in order, e.g. two "CD" media and one "Vinyl" give "CD / Vinyl".
   */
  private fun mediaFormats(release: JSONObject): String {
    val media = release.optJSONArray("media") ?: JSONArray()
    return (0 until media.length())
      .mapNotNull { media.optJSONObject(it)?.optString("format")?.takeIf(String::isNotBlank) }
      .distinctBy { it.lowercase() }
      .joinToString(" / ")
  }

  /**
   * First four-digit year from 1800 to 2199, so "2003-05-12" gives 2003; no match gives 0, which
   * callers treat as unknown.
   */
  private fun firstYear(value: String): Int =
    Regex("(?:18|19|20|21)\\d{2}").find(value)?.value?.toIntOrNull() ?: 0
}

/**
 * Shared limit for both search URLs.
 */
private const val MUSIC_BRAINZ_SEARCH_LIMIT = 100

/**
 * Digits, hyphens and whitespace are allowed, then reduced to digits, e.g. "5 012345-678900"
 * becomes "5012345678900".
 */
internal fun musicBrainzReleaseBarcodeSearchUrl(barcode: String): String {
    require(barcode.all { it in '0'..'9' || it == '-' || it.isWhitespace() }) {
        "Invalid album barcode"
    }
    val normalizedBarcode = barcode.filter { it in '0'..'9' }
    require(normalizedBarcode.length in 8..14 && normalizedBarcode.all { it in '0'..'9' }) {
        "Invalid album barcode"
    }
    // URLEncoder form-encodes spaces as "+", so they are rewritten to %20.
    val query = URLEncoder.encode("barcode:$normalizedBarcode", StandardCharsets.UTF_8.name())
        .replace("+", "%20")
    return "https://musicbrainz.org/ws/2/release/?query=$query&fmt=json&limit=$MUSIC_BRAINZ_SEARCH_LIMIT"
}

internal fun musicBrainzReleaseGroupSearchUrl(title: String, artist: String): String? {
    val parts = buildList {
        // Quoting keeps multi-word values as one phrase; e.g. Say "Hi" becomes releasegroup:"Say
        // \"Hi\"".
        if (title.isNotBlank()) add("releasegroup:\"${escapeMusicBrainzTerm(title.trim())}\"")
        if (artist.isNotBlank()) add("artist:\"${escapeMusicBrainzTerm(artist.trim())}\"")
    }
    // Both fields blank means there is nothing to search for.
    if (parts.isEmpty()) return null
    val query = URLEncoder.encode(parts.joinToString(" AND "), StandardCharsets.UTF_8.name())
        .replace("+", "%20")
    return "https://musicbrainz.org/ws/2/release-group/?query=$query&fmt=json&limit=$MUSIC_BRAINZ_SEARCH_LIMIT"
}

/**
 * Backslashes are doubled first so the ones added before quotes are not doubled again.
 */
private fun escapeMusicBrainzTerm(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"")

private fun readGenres(json: JSONObject?): String {
    // A null object or missing array gives an empty string.
    val genres = json?.optJSONArray("genres") ?: return ""
    val values = buildList {
        for (index in 0 until genres.length()) {
            val genre = genres.optJSONObject(index)
            val name = genre?.optString("name").orEmpty()
            if (name.isNotBlank()) add(name)
        }
    }
    return values.distinctBy { it.lowercase(Locale.ROOT) }.joinToString(" / ")
}

/**
 * Release genres are used when present; the group's genres are the fallback.
 */
fun musicBrainzGenres(
    release: JSONObject? = null,
    group: JSONObject? = null,
): String = readGenres(release).ifBlank { readGenres(group) }

fun parseMusicBrainzBarcodeReleases(root: JSONObject): List<AlbumSearchResult> {
    val releases = root.optJSONArray("releases") ?: JSONArray()
    return buildList {
        for (index in 0 until releases.length()) {
            val release = releases.optJSONObject(index) ?: continue
            val releaseId = release.optString("id")
            val releaseGroup = release.optJSONObject("release-group")
            // A release without a group falls back to its own id, which getReleaseMetadata later
            // detects.
            val id = releaseGroup?.optString("id").orEmpty().ifBlank { releaseId }
            val title = release.optString("title")
            // Entries missing an id, release id or title are skipped.
            if (id.isBlank() || releaseId.isBlank() || title.isBlank()) continue
            add(
                AlbumSearchResult(
                    id = id,
                    title = title,
                    artist = readArtistCredit(release),
                    year = readFirstYear(release.optString("date")),
                    releaseType = releaseGroup?.let(::readReleaseType).orEmpty(),
                    disambiguation = release.optString("disambiguation"),
                    imageUrl = "https://coverartarchive.org/${
                        if (releaseGroup?.optString("id").orEmpty().isBlank()) {
                            "release"
                        } else {
                            "release-group"
                        }
                    }/$id/front-250",
                    releaseId = releaseId,
                ),
            )
        }
    }.sortedWith(
        compareBy<AlbumSearchResult> { albumLookupRank(it.releaseType) },
    )
}

/**
 * Same credit joining as the class's artistCredit, for top-level parsing.
 */
private fun readArtistCredit(json: JSONObject): String {
    val credits = json.optJSONArray("artist-credit") ?: return ""
    return buildString {
        for (index in 0 until credits.length()) {
            val credit = credits.optJSONObject(index) ?: continue
            append(credit.optString("name").ifBlank { credit.optJSONObject("artist")?.optString("name").orEmpty() })
            append(credit.optString("joinphrase"))
        }
    }.trim()
}

/**
 * Same rule as the class's releaseType, with locale-free lowercasing.
 */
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
 * Same year rule as firstYear.
 */
private fun readFirstYear(value: String): Int =
    Regex("(?:18|19|20|21)\\d{2}").find(value)?.value?.toIntOrNull() ?: 0

/**
 * Scans every release on one page in order and returns the first relation that has not ended and
 * normalizes to a Spotify album link.
 */
fun readSpotifyAlbumUrl(root: JSONObject): String? {
    val releases = root.optJSONArray("releases") ?: return null
    for (index in 0 until releases.length()) {
        val release = releases.optJSONObject(index) ?: continue
        val relations = release.optJSONArray("relations") ?: continue
        for (relationIndex in 0 until relations.length()) {
            val relation = relations.optJSONObject(relationIndex) ?: continue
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
