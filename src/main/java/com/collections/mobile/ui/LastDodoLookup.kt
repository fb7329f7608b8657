package com.collections.mobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.collections.mobile.data.ComicMetadata
import com.collections.mobile.data.NewCollectionItem
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** Search pages read per search before the results stand as they are. */
private const val LASTDODO_PAGES_PER_SEARCH = 8

/** A collection area page of LastDodo, e.g. "/en/areas/1234-asterix". */
internal val LASTDODO_COLLECTION_AREA_PATH = Regex("""^/(?:[a-z]{2}/)?areas/\d+-""")

/**
 * Comics on LastDodo, read from its pages in a WebView kept out of sight: by series and issue, or by a scanned
 * [barcode]. The chosen result's catalogue page gives the details and cover.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun LastDodoLookupDialog(
    model: CollectionViewModel,
    barcode: String,
    onDismiss: () -> Unit,
    onFound: (NewCollectionItem) -> Unit,
) {
    val series = remember { mutableStateOf(barcode) }
    val issue = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val browser = remember { mutableStateOf<WebView?>(null) }
    val results = remember { mutableStateOf(emptyList<LastDodoSearchResult>()) }
    val averageMarketplaceValue = remember { mutableStateOf("") }
    val isSearching = remember { mutableStateOf(false) }
    val isLoadingDetails = remember { mutableStateOf(false) }
    val searchedSeries = remember { mutableStateOf("") }
    val searchedIssue = remember { mutableStateOf("") }
    val pendingPages = remember { mutableStateOf(emptyList<String>()) }
    val visitedPages = remember { mutableStateOf(emptySet<String>()) }
    val pagesInBatch = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf<LastDodoSearchResult?>(null) }
    val search = {
        lastDodoSearchWhenBrowserReady(
            series, issue, status, browser, results, averageMarketplaceValue, isSearching, isLoadingDetails,
            searchedSeries, searchedIssue, pendingPages, visitedPages, pagesInBatch,
        )
    }
    LaunchedEffect(browser.value) { if (barcode.isNotBlank()) search() }
    LookupDialog(
        "Look up a comic on LastDodo", onDismiss, isSearching.value || isLoadingDetails.value, status.value.ifBlank { null },
        fields = {
            OutlinedTextField(series.value, { series.value = it }, label = { Text("Series or barcode") }, singleLine = true)
            OutlinedTextField(issue.value, { issue.value = it }, label = { Text("Issue number") }, singleLine = true)
            Button(onClick = search, enabled = !isSearching.value && series.value.isNotBlank()) { Text("Search") }
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = LastDodoWebViewClient(
                            Ref.IntRef(), Ref.IntRef(), isSearching, pendingPages, pagesInBatch, results, visitedPages,
                            status, browser, Ref.IntRef(), this, context, "", searchedSeries, searchedIssue,
                            isLoadingDetails,
                            { comic ->
                                model.selectComicImage(comic.imageUrl)
                                onFound(comicItem(comic))
                            },
                            averageMarketplaceValue, selected,
                        )
                        browser.value = this
                    }
                },
                onRelease = { webView ->
                    browser.value = null
                    LastDodoWebViewDestroy(webView)
                },
                modifier = Modifier.size(1.dp),
            )
        },
        results = {
            items(results.value.size) { index ->
                val result = results.value[index]
                ResultCard(
                    enabled = !isLoadingDetails.value,
                    onClick = LastDodoDetailAction(
                        result, isSearching, isLoadingDetails, averageMarketplaceValue, selected, status, browser,
                    ),
                ) {
                    Row(Modifier.padding(12.dp)) {
                        RemotePoster(result.imageUrl, "Comic") { model.loadComicRemoteImage(it) }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(result.displayTitle, fontWeight = FontWeight.Bold)
                            Text(listOf(result.year, result.offerDetails.ifBlank { result.price }).filter { it.isNotBlank() }.joinToString(" · "))
                        }
                    }
                }
            }
        },
    )
}

internal fun setLastDodoSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setLastDodoLoadingDetails(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setLastDodoAverageValue(state: MutableState<String>, value: String) { state.value = value }
internal fun setLastDodoSelectedResult(state: MutableState<LastDodoSearchResult?>, value: LastDodoSearchResult) { state.value = value }
internal fun setLastDodoStatus(state: MutableState<String>, value: String) { state.value = value }
internal fun lastDodoBrowser(browser: MutableState<WebView?>): WebView? = browser.value
internal fun isLastDodoSearching(isSearching: MutableState<Boolean>): Boolean = isSearching.value

/** A series name reduced for comparing: lower case, letters and digits only. */
internal fun canonicalLastDodoSeries(value: String): String =
    value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

/** The mean of amounts such as "€ 3,50", in the first amount's currency with two decimals; "" when none reads. */
internal fun averageComicAmount(vararg amounts: String): String {
    val numbers = amounts.mapNotNull { amount ->
        Regex("""\d+(?:[.,]\d{1,2})?""").find(amount.replace(" ", ""))?.value?.replace(',', '.')?.toDoubleOrNull()
    }
    if (numbers.isEmpty()) return ""
    val currency = amounts.first().takeWhile { !it.isDigit() }.trim()
    return "$currency ${String.format(Locale.ROOT, "%.2f", numbers.average())}".trim()
}

/** Reads the page script [name] that the lookup runs in the WebView (assets/lookup/[name].js). */
internal fun readLookupScript(context: Context, name: String): String =
    context.assets.open("lookup/$name.js").bufferedReader().use { it.readText() }

/**
 * Starts a search: by barcode when [seriesTitle] holds one (the issue then comes from its supplement), else for
 * the series and issue on LastDodo's collection areas and marketplace. The pages are then read one by one.
 */
internal fun lastDodoSearch(
    seriesTitle: MutableState<String>,
    issueNumber: MutableState<String>,
    status: MutableState<String>,
    browser: MutableState<WebView?>,
    results: MutableState<List<LastDodoSearchResult>>,
    averageMarketplaceValue: MutableState<String>,
    isSearching: MutableState<Boolean>,
    isLoadingDetails: MutableState<Boolean>,
    searchedSeries: MutableState<String>,
    searchedIssue: MutableState<String>,
    pendingPages: MutableState<List<String>>,
    visitedPages: MutableState<Set<String>>,
    pagesInBatch: MutableIntState,
) {
    val barcode = normalizeScannedComicBarcode(seriesTitle.value)
    val pages = runCatching {
        if (barcode != null) {
            searchedIssue.value = comicLookupIssue(barcode, issueNumber.value)
            lastDodoBarcodeSearchUrls(barcode)
        } else {
            searchedIssue.value = issueNumber.value.trim()
            val query = java.net.URLEncoder.encode("${seriesTitle.value.trim()} ${issueNumber.value.trim()}".trim(), "UTF-8")
                .replace("+", "%20")
            listOf("areas", "marketplace").map { "https://www.lastdodo.com/en/$it/search?q=$query" }
        }
    }.getOrElse { error ->
        status.value = error.message ?: "Enter a series or a barcode."
        return
    }
    searchedSeries.value = barcode ?: seriesTitle.value.trim()
    results.value = emptyList()
    averageMarketplaceValue.value = ""
    isLoadingDetails.value = false
    pendingPages.value = pages
    visitedPages.value = emptySet()
    pagesInBatch.intValue = 0
    isSearching.value = true
    status.value = "Searching LastDodo…"
    loadNextSearchPage(pendingPages, pagesInBatch, results, visitedPages, isSearching, status, browser)
}

/** Opens the next search page not read yet; with none left (or the page limit reached) the search ends. */
internal fun loadNextSearchPage(
    pendingPages: MutableState<List<String>>,
    pagesInBatch: MutableIntState,
    results: MutableState<List<LastDodoSearchResult>>,
    visitedPages: MutableState<Set<String>>,
    isSearching: MutableState<Boolean>,
    status: MutableState<String>,
    browser: MutableState<WebView?>,
) {
    val next = pendingPages.value.firstOrNull { it !in visitedPages.value }
    val webView = lastDodoBrowser(browser)
    if (next == null || webView == null || pagesInBatch.intValue >= LASTDODO_PAGES_PER_SEARCH) {
        pendingPages.value = emptyList()
        isSearching.value = false
        status.value = if (results.value.isEmpty()) "No comics found on LastDodo." else "Tap a comic to fill in its details and cover."
        return
    }
    pendingPages.value = pendingPages.value.filter { it != next }
    visitedPages.value = visitedPages.value + next
    pagesInBatch.intValue += 1
    webView.loadUrl(next)
}

/**
 * Reads the results and the further search pages off the search page of [generation], once, then moves on to the
 * next page. A page left meanwhile (a newer generation) is ignored.
 */
internal fun startSearchExtraction(
    navigationGeneration: Ref.IntRef,
    extractionGeneration: Ref.IntRef,
    isSearching: MutableState<Boolean>,
    completedGeneration: Ref.IntRef,
    webView: WebView,
    context: Context,
    initialYear: String,
    searchedSeries: MutableState<String>,
    searchedIssue: MutableState<String>,
    results: MutableState<List<LastDodoSearchResult>>,
    status: MutableState<String>,
    pendingPages: MutableState<List<String>>,
    visitedPages: MutableState<Set<String>>,
    pagesInBatch: MutableIntState,
    browser: MutableState<WebView?>,
    generation: Int,
) {
    if (!isLastDodoSearching(isSearching) || generation != navigationGeneration.element ||
        extractionGeneration.element == generation
    ) return
    extractionGeneration.element = generation
    webView.evaluateJavascript(readLookupScript(context, "LastDodoSearch")) { raw ->
        if (generation != navigationGeneration.element || completedGeneration.element == generation) return@evaluateJavascript
        completedGeneration.element = generation
        val barcodeSearch = normalizeScannedComicBarcode(searchedSeries.value) != null
        runCatching {
            val candidates = parseLastDodoSearchPage(raw)
            results.value = mergeLastDodoSearchResults(
                results.value + candidates,
                searchedSeries.value,
                searchedIssue.value,
                preferredYear = initialYear,
                barcodeSearch = barcodeSearch,
                barcodeIssue = if (barcodeSearch) searchedIssue.value else "",
            )
            val more = if (barcodeSearch) {
                lastDodoBarcodeSeriesSearchUrls(candidates, searchedIssue.value)
            } else {
                parseLastDodoSearchPageLinks(raw, searchedSeries.value)
            }
            pendingPages.value = (pendingPages.value + more).distinct()
        }
        loadNextSearchPage(pendingPages, pagesInBatch, results, visitedPages, isSearching, status, browser)
    }
}

/** The result entries a search page script returned (a JSON string holding {"results": [...]}). */
private fun parseLastDodoSearchPage(raw: String): List<LastDodoSearchResult> {
    val entries = JSONObject(JSONArray("[$raw]").getString(0)).optJSONArray("results") ?: JSONArray()
    return (0 until entries.length()).mapNotNull { index ->
        entries.optJSONObject(index)?.let { entry ->
            LastDodoSearchResult(
                detailUrl = entry.optString("detailUrl"),
                catalogueUrl = entry.optString("catalogueUrl"),
                displayTitle = entry.optString("title"),
                collectionTitle = entry.optString("collection"),
                issueNumber = entry.optString("issueNumber"),
                year = entry.optString("year"),
                imageUrl = entry.optString("imageUrl"),
                offerDetails = entry.optString("offerDetails"),
                price = entry.optString("price"),
            )
        }?.takeIf { it.detailUrl.isNotBlank() }
    }
}

/**
 * On a shop offer page, follows its link to the catalogue item, whose page holds the details. The page may
 * still be building: up to three tries a second apart.
 */
internal fun resolveCatalogueItem(
    navigationGeneration: Ref.IntRef,
    webView: WebView,
    context: Context,
    isLoadingDetails: MutableState<Boolean>,
    status: MutableState<String>,
    attempt: Int,
    generation: Int,
) {
    webView.evaluateJavascript(readLookupScript(context, "LastDodoCatalogueLink")) { raw ->
        if (generation != navigationGeneration.element) return@evaluateJavascript
        val link = runCatching { JSONArray("[$raw]").getString(0) }.getOrDefault("")
        when {
            link.startsWith("https://") -> webView.loadUrl(link)
            attempt < 2 -> webView.postDelayed({
                resolveCatalogueItem(navigationGeneration, webView, context, isLoadingDetails, status, attempt + 1, generation)
            }, 1_000)
            else -> {
                isLoadingDetails.value = false
                status.value = "This offer is not linked to a LastDodo catalogue item."
            }
        }
    }
}

/**
 * Reads the comic off its catalogue page and hands it on, with the marketplace average as its value and the
 * search result's cover and id where the page lacks them. Up to three tries a second apart.
 */
internal fun extractDetail(
    navigationGeneration: Ref.IntRef,
    webView: WebView,
    context: Context,
    isLoadingDetails: MutableState<Boolean>,
    onSelected: (ComicMetadata) -> Unit,
    averageMarketplaceValue: MutableState<String>,
    selectedLastDodoResult: MutableState<LastDodoSearchResult?>,
    status: MutableState<String>,
    attempt: Int,
    generation: Int,
) {
    webView.evaluateJavascript(readLookupScript(context, "LastDodoMetadata")) { raw ->
        if (generation != navigationGeneration.element) return@evaluateJavascript
        val metadata = runCatching { parseLastDodoMetadata(raw) }.getOrElse { error ->
            if (attempt < 2) {
                webView.postDelayed({
                    extractDetail(
                        navigationGeneration, webView, context, isLoadingDetails, onSelected, averageMarketplaceValue,
                        selectedLastDodoResult, status, attempt + 1, generation,
                    )
                }, 1_000)
            } else {
                isLoadingDetails.value = false
                status.value = error.message ?: "Could not read this LastDodo item."
            }
            return@evaluateJavascript
        }
        val selected = selectedLastDodoResult.value
        isLoadingDetails.value = false
        status.value = ""
        onSelected(
            metadata.copy(
                issueNumber = metadata.issueNumber.ifBlank { selected?.issueNumber.orEmpty() },
                lastDodoId = metadata.lastDodoId.ifBlank { selected?.let(::lastDodoEditionKey)?.removePrefix("catalogue:").orEmpty() },
                value = averageMarketplaceValue.value.ifBlank { metadata.value },
                imageUrl = metadata.imageUrl.ifBlank { selected?.imageUrl.orEmpty() },
            ),
        )
    }
}

/** The comic the metadata page script returned (a JSON string holding one object); fails without a series. */
internal fun parseLastDodoMetadata(raw: String): ComicMetadata {
    val page = JSONObject(JSONArray("[$raw]").getString(0))
    val series = page.optString("series").ifBlank { page.optString("title") }.trim()
    require(series.isNotBlank()) { "Could not read this LastDodo item." }
    val text = { name: String -> page.optString(name).trim() }
    return ComicMetadata(
        seriesTitle = series,
        issueNumber = text("issueNumber"),
        publisher = text("publisher"),
        genre = text("genre"),
        writer = text("writer"),
        artist = text("artist"),
        publicationDate = text("publicationDate"),
        isbn = text("isbn"),
        gcdIssueId = "",
        lastDodoId = text("id"),
        pages = text("pages"),
        dimensions = text("dimensions"),
        language = text("language"),
        value = text("value"),
        year = Regex("""\b(1[89]|20)\d{2}\b""").find(text("year").ifBlank { text("publicationDate") })?.value?.toInt() ?: 0,
        description = text("description"),
        imageUrl = text("imageUrl"),
        subtitle = text("title").takeIf { it != series }.orEmpty(),
    )
}
