/*
 * Builds LastDodo search URLs from a scanned barcode or from series names, and turns raw search
 * data into a ranked list with one entry per edition. Candidates are filtered either by
 * series-and-issue match rank or, for barcode searches, by issue and an HTTPS LastDodo item URL.
 * They are then grouped per edition key, and each group keeps its most complete result with
 * marketplace offers merged. Page-link parsing reads a JSON payload, and merged barcode results
 * are turned back into series-plus-issue queries.
 */
package com.collections.mobile.ui

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

const val LASTDODO_RESULT_LIMIT = 100

/**
 * Throws when the input doesn't normalize, and requireNotNull assumes every normalized scan
 * parses. Each token yields an areas URL then a marketplace URL, so a code with a supplement gives
 * four URLs.
 */
fun lastDodoBarcodeSearchUrls(value: String): List<String> {
    val scan = normalizeScannedComicBarcode(value)
        ?: throw IllegalArgumentException("Enter a valid comic barcode or ISBN.")
    val barcode = requireNotNull(parseComicBarcode(scan))
    // With a supplement present, also search by the base code alone.
    val tokens = if (barcode.supplement.isNotBlank()) listOf(scan, barcode.baseCode) else listOf(scan)
    return tokens.flatMap { token ->
        listOf("areas", "marketplace").map { section -> "https://www.lastdodo.com/en/$section/search?q=$token" }
    }
}

/**
 * Captures a trailing issue, optionally after "#" and with one letter, so "Spider-Man #12 b"
 * captures "12 b".
 */
private val trailingIssue = Regex("""(?:^|\s)#?(\d+(?:\s*[A-Za-z])?)\s*$""")

/**
 * Keeps only letters and digits, lowercases them and strips leading zeros, so "#007-B" becomes
 * "7b". "000" stays "0" because the lookahead needs a digit after the stripped zeros.
 */
private fun canonicalIssue(value: String): String =
    value.filter(Char::isLetterOrDigit).lowercase().replace(Regex("^0+(?=\\d)"), "")

/**
 * Uses the title's trailing issue only when issueNumber is blank, after cutting any " (" or " ["
 * suffix. The result is empty when neither source has an issue.
 */
private fun resultIssue(result: LastDodoSearchResult): String =
    result.issueNumber.ifBlank {
        trailingIssue.find(result.displayTitle.substringBefore(" (").substringBefore(" ["))
            ?.groupValues?.get(1).orEmpty()
    }

/**
 * Rank 0 is an exact issue, 1 is a lettered variant of a numeric issue, and 2 is no match. The
 * series matches through either the collection title or the title with its issue removed. A blank
 * series or issue always ranks 2.
 */
private fun matchRank(result: LastDodoSearchResult, series: String, issue: String): Int {
    val titleSeries = result.displayTitle
        .substringBefore(" (")
        .substringBefore(" [")
        .replace(trailingIssue, "")
        .trim()
    val requestedSeries = canonicalLastDodoSeries(series)
    if (requestedSeries.isBlank() ||
        (canonicalLastDodoSeries(result.collectionTitle) != requestedSeries &&
            canonicalLastDodoSeries(titleSeries) != requestedSeries)
    ) return 2
    val requested = canonicalIssue(issue)
    val actual = canonicalIssue(resultIssue(result))
    return when {
        requested.isBlank() -> 2
        actual == requested -> 0
        // A plain numeric issue also accepts its lettered variants (e.g. "1" and "1b").
        requested.all(Char::isDigit) &&
            Regex(Regex.escape(requested) + "[a-z]").matches(actual) -> 1
        else -> 2
    }
}

/**
 * A path like "/en/items/123-foo" gives "catalogue:123". Any other URL, such as a shop listing
 * without a catalogueUrl, is keyed by itself without query, fragment or trailing slash.
 */
fun lastDodoEditionKey(result: LastDodoSearchResult): String {
    val source = result.catalogueUrl.ifBlank { result.detailUrl }
    val uri = runCatching { java.net.URI(source) }.getOrNull()
    val id = Regex("""^/(?:[a-z]{2}/)?items/(\d+)(?:-|/|$)""", RegexOption.IGNORE_CASE)
        .find(uri?.path.orEmpty())
        ?.groupValues
        ?.get(1)
    return id?.let { "catalogue:$it" } ?: source.substringBefore('?').substringBefore('#').trimEnd('/')
}

fun mergeLastDodoSearchResults(
    candidates: List<LastDodoSearchResult>,
    requestedSeries: String,
    requestedIssue: String,
    preferredYear: String = "",
    barcodeSearch: Boolean = false,
    barcodeIssue: String = "",
): List<LastDodoSearchResult> {
    return candidates
        .filter { result ->
            if (!barcodeSearch) matchRank(result, requestedSeries, requestedIssue) < 2 else {
                matchesBarcodeIssue(resultIssue(result), barcodeIssue) &&
                    runCatching { java.net.URI(result.detailUrl) }.getOrNull()?.let { uri ->
                        uri.scheme == "https" && uri.host in setOf("www.lastdodo.com", "lastdodo.com") &&
                            Regex("""^/(?:[a-z]{2}/)?(?:items/\d+-|shops/[^/]+/items/\d+-)""")
                                .containsMatchIn(uri.path.orEmpty())
                    } == true
            }
        }
        .groupBy(::lastDodoEditionKey)
        .map { (_, group) ->
            val best = group.maxBy { result ->
                (if (!result.detailUrl.contains("/shops/")) 8 else 0) +
                    (if (result.collectionTitle.isNotBlank()) 4 else 0) +
                    (if (result.issueNumber.isNotBlank()) 2 else 0) +
                    (if (result.imageUrl.isNotBlank()) 1 else 0)
            }
            // Offers are keyed by URL, so toMap keeps the last price for a repeated URL.
            val offers = group.flatMap { result ->
                when {
                    result.offerPrices.isNotEmpty() -> result.offerPrices.map { it.key to it.value }
                    // Count each purchase URL once across the group.
                    result.detailUrl.contains("/shops/") && result.price.isNotBlank() ->
                        listOf(result.detailUrl to result.price)
                    else -> emptyList()
                }
            }.toMap()
            // Without offers, the best result's own price is used.
            val price = if (offers.isNotEmpty()) averageComicAmount(*offers.values.toTypedArray()) else best.price
            best.copy(
                issueNumber = resultIssue(best),
                price = price,
                offerDetails = if (offers.size > 1) "${offers.size} marketplace offers · average $price" else best.offerDetails,
                offerPrices = offers,
            )
        }
        .sortedWith(
            compareBy<LastDodoSearchResult> { matchRank(it, requestedSeries, requestedIssue) }
                // Among equal ranks, results from the preferred year come first.
                .thenByDescending { preferredYear.isNotBlank() && it.year == preferredYear },
        )
        .take(LASTDODO_RESULT_LIMIT)
}

fun parseLastDodoSearchPageLinks(raw: String, requestedSeries: String): List<String> {
    // Wrapping raw in brackets and reading element 0 as a string means raw must be a JSON string
    // literal holding a JSON object.
    val payload = JSONObject(JSONArray("[$raw]").getString(0))
    val links = buildList {
        val areas = payload.optJSONArray("areas") ?: JSONArray()
        for (index in 0 until areas.length()) {
            areas.optJSONObject(index)?.let { area ->
                if (canonicalLastDodoSeries(area.optString("title")) ==
                    canonicalLastDodoSeries(requestedSeries)
                ) add(area.optString("url"))
            }
        }
        // A missing nextUrl adds "", which the URI filter below drops.
        add(payload.optString("nextUrl"))
    }
    // Keeps HTTPS LastDodo links to marketplace search, areas search or an "areas/<id>-slug" page,
    // with duplicates removed in first-seen order.
    return links.filter { link ->
        runCatching { java.net.URI(link) }.getOrNull()?.let { uri ->
            uri.scheme == "https" && uri.host in setOf("www.lastdodo.com", "lastdodo.com") &&
                uri.path?.matches(Regex("""^/(?:[a-z]{2}/)?(?:marketplace/search|areas/search|areas/\d+-[^/]+)$""")) == true
        } == true
    }.distinct()
}

/**
 * True when [expected] is blank or both issues are equal after canonicalization
 * (letters and digits only, lowercase, leading zeroes ignored).
 */
fun matchesBarcodeIssue(actual: String, expected: String): Boolean =
    expected.isBlank() || canonicalIssue(actual) == canonicalIssue(expected)

fun lastDodoBarcodeSeriesSearchUrls(
    candidates: List<LastDodoSearchResult>,
    issue: String,
): List<String> {
    if (issue.isBlank()) return emptyList()
    // Blank series and issue make every result rank 2, so the output keeps grouping order.
    return mergeLastDodoSearchResults(candidates, "", "", barcodeSearch = true)
        .map { result ->
            result.collectionTitle.ifBlank {
                trailingIssue.replace(result.displayTitle, "").trim()
            }.substringBefore('[').substringBefore('(').trim()
        }
        .filter(String::isNotBlank)
        .distinct()
        .take(3)
        .flatMap { series ->
            listOf("areas", "marketplace").map { section ->
                val query = URLEncoder.encode("$series $issue", "UTF-8").replace("+", "%20")
                "https://www.lastdodo.com/en/$section/search?q=$query"
            }
        }
}
