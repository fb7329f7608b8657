/*
 * Turns a scanned disc barcode into IMDb matches: a checksum-valid code is looked up on the remote
 * UPC service, movie-category listing titles are stripped of format and condition words, and up to
 * three titles are searched in turn until one yields matches. Found titles are cached for five
 * minutes, up to 32 barcodes, keyed without leading zeros so a 12-digit code and its zero-prefixed
 * 13-digit form share an entry.
 */
package com.collections.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

fun isMovieCollection(type: String): Boolean =
    type.equals("Movies", ignoreCase = true) || type.equals("DVD", ignoreCase = true)

fun normalizeDvdBarcode(value: String): String? {
    val barcode = value.trim()
    if (barcode.length !in setOf(8, 12, 13, 14) || !barcode.all { it in '0'..'9' }) return null
    // An all-zero code would pass the checksum with a sum of 0, so it is refused here.
    if (barcode.all { it == '0' }) return null
    // Weights run 1,3,1,3 from the rightmost check digit, e.g. 12345670 gives 0+21+6+15+4+9+2+3 =
    // 60, a multiple of 10, so it passes.
    val sum = barcode.reversed()
        .mapIndexed { index, char -> (char - '0') * if (index % 2 == 0) 1 else 3 }
        .sum()
    return barcode.takeIf { sum % 10 == 0 }
}

fun cleanDvdMovieTitle(value: String): String {
    // Only the last group, ending in $, must fill the whole bracket text: "(Widescreen Edition)"
    // and "(2004)" are dropped, while "(New York)" stays because New must stand alone.
    val formatWords =
        "^(?:DVD\\b|Blu[- ]?ray\\b|Region\\b|NTSC\\b|PAL\\b|Widescreen\\b|Full\\s?screen\\b|(?:Special|Collector'?s?|Limited|Deluxe)\\s+Edition\\b|\\d+\\s+Discs?\\b|(?:Used|New|Sealed|Import|US Import|4K|UHD|(?:18|19|20|21)\\d{2})$)"
    // A bracketed part such as "(Widescreen Edition)" or "[Blu-ray]"; group 1 is its text.
    val suffixMarker = Regex("\\s*[(\\[]([^()\\[\\]]*)[)\\]]")
    val prefixMarker = Regex(
        "^\\s*(?:DVD|Blu[- ]?ray|4K(?:\\s+UHD)?|UHD)\\s*[-–:|]+\\s*",
        RegexOption.IGNORE_CASE,
    )
    val decoded = value
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&nbsp;", " ")
    return decoded
        .replace(suffixMarker) { match ->
            if (Regex(formatWords, RegexOption.IGNORE_CASE).containsMatchIn(match.groupValues[1].trim())) {
                " "
            } else {
                match.value
            }
        }
        .replace(prefixMarker, "")
        .replace(Regex(",\\s*(?:Very\\s+good|Good|Used|New|Like\\s+new)\\s+DVD\\b.*$", RegexOption.IGNORE_CASE), "")
        .replace(
            Regex(
                "(?:\\s*[-–:|,/]?\\s*\\b(?:DVD|Blu[- ]?ray|Region\\s*\\d*|(?-i:NTSC|PAL)|Widescreen|Full\\s?screen|" +
                    "(?:Special|Collector'?s?|Limited|Deluxe)\\s+Edition|\\d+[- ]Discs?(?:\\s+Set)?|4K|UHD)\\b)+\\s*$",
                RegexOption.IGNORE_CASE,
            ),
            "",
        )
        .replace(Regex("\\s+"), " ")
        .trim(' ', '-', '–', '—', ':', ',', ';', '/', '|')
}

fun parseDvdBarcodeTitles(root: JSONObject): List<String> {
    val items = root.optJSONArray("items") ?: return emptyList()
    val titles = mutableListOf<String>()
    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index) ?: continue
        val category = item.optString("category")
        // A blank category is kept, and Video counts unless Game or Games follows it.
        if (category.isNotBlank() && !Regex("DVD|Blu[- ]?ray|Movie|Film|Video(?!\\s*Games?)|\\bTV\\b|Television", RegexOption.IGNORE_CASE).containsMatchIn(category)) continue
        titles += item.optString("title")
        val offers = item.optJSONArray("offers")
        if (offers != null) {
            for (offerIndex in 0 until offers.length()) {
                titles += offers.optJSONObject(offerIndex)?.optString("title").orEmpty()
            }
        }
    }
    // Missing titles come through as empty strings and are dropped after cleaning; duplicates are
    // compared case-insensitively, keeping the first.
    return titles
        .map(::cleanDvdMovieTitle)
        .filter(String::isNotBlank)
        .distinctBy { it.lowercase(Locale.ROOT) }
        .take(3)
}

class DvdBarcodeLookupClient(
    private val imdb: ImdbLookupClient = ImdbLookupClient(),
    private val titleSearch: ((String) -> List<ImdbSearchResult>)? = null,
    private val jsonLoader: ((String) -> JSONObject)? = null,
) {
    private data class CachedTitles(val titles: List<String>, val stored: Long)
    /**
     * Access order makes keys.first() the least recently used key, which the eviction below
     * removes; every access is synchronized on the map.
     */
    private val cache = LinkedHashMap<String, CachedTitles>(16, 0.75f, true)

    fun search(barcode: String): DvdBarcodeSearchResult {
        val normalized = normalizeDvdBarcode(barcode)
            ?: return DvdBarcodeSearchResult(barcode, "", emptyList())
        val key = normalized.trimStart('0')
        val titles = synchronized(cache) { cache[key] }
            ?.takeIf { System.nanoTime() - it.stored < 5 * 60_000_000_000L }
            ?.titles
            ?: parseDvdBarcodeTitles(readJson("https://api.upcitemdb.com/prod/trial/lookup?upc=$normalized"))
                .also { found ->
                    if (found.isNotEmpty()) synchronized(cache) {
                        // Only non-empty results are stored, so a barcode with no listings is
                        // fetched again next time.
                        cache[key] = CachedTitles(found, System.nanoTime())
                        while (cache.size > 32) cache.remove(cache.keys.first())
                    }
                }
        /**
         * The first title with any match wins; otherwise the first cleaned title comes back with
         * no matches.
         */
        titles.forEach { title ->
            val matches = titleSearch?.invoke(title) ?: imdb.search(title, false, true)
            if (matches.isNotEmpty()) return DvdBarcodeSearchResult(normalized, title, matches)
        }
        return DvdBarcodeSearchResult(normalized, titles.firstOrNull().orEmpty(), emptyList())
    }

    private fun readJson(url: String): JSONObject = jsonLoader?.invoke(url) ?: run {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Accept", "application/json")
        try {
            // A 404 counts as a barcode with no listings rather than an error.
            if (connection.responseCode == 404) return JSONObject().put("items", JSONArray())
            if (connection.responseCode == 429) throw IOException(
                "DVD barcode lookup has reached its temporary limit. Try again later or search by title.",
            )
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }
}
