/*
 * Drives a LastDodo search inside a WebView. Each navigation start takes a new generation number
 * and arms a 20-second timeout that moves to the next search page. Search, area and collection
 * pages start result extraction tagged with a generation when they become visible and again when
 * they finish loading. Finished shop pages go to catalogue resolution and item pages to detail
 * extraction. The generation counters are shared `IntRef` boxes, so a timer armed for an older
 * navigation sees the newer value and stands down.
 */
package com.collections.mobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.collections.mobile.data.ComicMetadata
import kotlin.jvm.internal.Ref

/**
 * The `IntRef` fields are mutable boxes held by reference, so writes here are visible to the
 * delayed lambdas and the extraction helpers that receive them.
 */
class LastDodoWebViewClient(
    private val navigationGeneration: Ref.IntRef,
    private val completedGeneration: Ref.IntRef,
    private val isSearching: MutableState<Boolean>,
    private val pendingPages: MutableState<List<String>>,
    private val pagesInBatch: MutableIntState,
    private val results: MutableState<List<LastDodoSearchResult>>,
    private val visitedPages: MutableState<Set<String>>,
    private val status: MutableState<String>,
    private val browser: MutableState<WebView?>,
    private val extractionGeneration: Ref.IntRef,
    private val webView: WebView,
    private val context: Context,
    private val initialYear: String,
    private val searchedSeries: MutableState<String>,
    private val searchedIssue: MutableState<String>,
    private val isLoadingDetails: MutableState<Boolean>,
    private val onSelected: (ComicMetadata) -> Unit,
    private val averageMarketplaceValue: MutableState<String>,
    private val selectedLastDodoResult: MutableState<LastDodoSearchResult?>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Example: the counter at 4 becomes 5, and the timer below captures 5. If another page
        // starts before the timer fires, the counter reads 6 and this timer does nothing.
        val generation = navigationGeneration.element + 1
        navigationGeneration.element = generation
        // The counter advances even for a null view, so such a start still cancels any pending
        // timeout.
        if (view == null) return
        // Move on to the next search page if this navigation is still current after the timeout.
        view.postDelayed(
            {
            // Both checks must hold: a search is still active and no later navigation has started.
            // `completedGeneration` is set before the next page is requested.
            if (isLastDodoSearching(isSearching) && generation == navigationGeneration.element) {
                    completedGeneration.element = generation
                loadNextSearchPage(
                    pendingPages,
                    pagesInBatch,
                    results,
                    visitedPages,
                    isSearching,
                    status,
                    browser
                )
            }
            },
            20_000
        )
    }

    /**
     * Extraction can begin as soon as the page is first visible. `onPageFinished` may start it
     * again for the same generation.
     */
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        if (view == null) return
        // A null or unparsable URL yields an empty path, which matches none of the checks below.
        val path = runCatching { Uri.parse(url.orEmpty()).path.orEmpty() }.getOrDefault("")
        if (
            path.contains("/marketplace/search") ||
            path.contains("/areas/search") ||
            LASTDODO_COLLECTION_AREA_PATH.containsMatchIn(path)
        ) {
            // The generation is read at call time, so it is the one set by the latest
            // `onPageStarted`.
            startSearchExtraction(
                navigationGeneration = navigationGeneration,
                extractionGeneration = extractionGeneration,
                isSearching = isSearching,
                completedGeneration = completedGeneration,
                webView = webView,
                context = context,
                initialYear = initialYear,
                searchedSeries = searchedSeries,
                searchedIssue = searchedIssue,
                results = results,
                status = status,
                pendingPages = pendingPages,
                visitedPages = visitedPages,
                pagesInBatch = pagesInBatch,
                browser = browser,
                generation = navigationGeneration.element
            )
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (view == null) return
        // The generation is captured once, so every branch below tags its work with the same
        // value.
        val generation = navigationGeneration.element
        val path = runCatching { Uri.parse(url.orEmpty()).path.orEmpty() }.getOrDefault("")
        if (
            path.contains("/marketplace/search") ||
            path.contains("/areas/search") ||
            LASTDODO_COLLECTION_AREA_PATH.containsMatchIn(path)
        ) {
            startSearchExtraction(
                navigationGeneration = navigationGeneration,
                extractionGeneration = extractionGeneration,
                isSearching = isSearching,
                completedGeneration = completedGeneration,
                webView = webView,
                context = context,
                initialYear = initialYear,
                searchedSeries = searchedSeries,
                searchedIssue = searchedIssue,
                results = results,
                status = status,
                pendingPages = pendingPages,
                visitedPages = visitedPages,
                pagesInBatch = pagesInBatch,
                browser = browser,
                generation = generation
            )
            // Listing pages stop here and never reach the shop or item branches.
            return
        }
        when {
            // Shop paths pass 0 together with the captured generation to catalogue resolution.
            path.contains("/shops/") -> resolveCatalogueItem(
                navigationGeneration, webView, context, isLoadingDetails, status, 0, generation
            )

            // Matches paths such as `/items/123-name` or `/nl/items/123-name`, ignoring case.
            // `/items/123` without a hyphen does not match, and any other path triggers nothing.
            Regex("^/(?:[a-z]{2}/)?items/\\d+-", RegexOption.IGNORE_CASE).containsMatchIn(path) -> extractDetail(
                navigationGeneration,
                webView,
                context,
                isLoadingDetails,
                onSelected,
                averageMarketplaceValue,
                selectedLastDodoResult,
                status,
                0,
                generation
            )
        }
    }
}
