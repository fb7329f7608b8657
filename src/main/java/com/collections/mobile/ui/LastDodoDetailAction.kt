/*
 * When invoked, this callback ends the search state, flags details as loading, seeds the average
 * value with the result's price, and records the selected result and a status message. It then
 * points the browser at that result's page.
 */
package com.collections.mobile.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class LastDodoDetailAction(
    private val result: LastDodoSearchResult,
    private val isSearching: MutableState<Boolean>,
    private val isLoadingDetails: MutableState<Boolean>,
    private val averageMarketplaceValue: MutableState<String>,
    private val selectedLastDodoResult: MutableState<LastDodoSearchResult?>,
    private val status: MutableState<String>,
    private val browser: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        setLastDodoSearching(isSearching, false)
        setLastDodoLoadingDetails(isLoadingDetails, true)
        setLastDodoAverageValue(averageMarketplaceValue, result.price)
        setLastDodoSelectedResult(selectedLastDodoResult, result)
        setLastDodoStatus(status, "Loading details and cover in the background…")
        // The catalogue URL wins. A blank catalogue URL falls back to the detail URL, and nothing
        // loads when the browser lookup yields null.
        lastDodoBrowser(browser)?.loadUrl(result.catalogueUrl.ifBlank { result.detailUrl })
    }
}
