/*
 * A search only starts once a browser is available. Every piece of search state is handed through
 * unchanged to `lastDodoSearch`.
 */
package com.collections.mobile.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun lastDodoSearchWhenBrowserReady(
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
    pagesInBatch: MutableIntState
) {
    // Returning here leaves every state untouched. A search requested before the WebView exists is
    // dropped, not queued.
    if (lastDodoBrowser(browser) == null) return
    // The arguments keep the exact order of the `lastDodoSearch` parameters. Adding or reordering
    // state means editing both signatures together.
    lastDodoSearch(
        seriesTitle,
        issueNumber,
        status,
        browser,
        results,
        averageMarketplaceValue,
        isSearching,
        isLoadingDetails,
        searchedSeries,
        searchedIssue,
        pendingPages,
        visitedPages,
        pagesInBatch
    )
}
