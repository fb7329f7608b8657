/*
 * Drives the WebView lookup: each page load sets the loading flag and status text, and when an
 * item page finishes, an injected script reads its metadata and passes the parsed result to
 * onSelected.
 */
package com.collections.mobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.collections.mobile.data.ComicMetadata

import kotlin.jvm.internal.Ref

private class LastDodoComicLookupWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val extracting: Ref.BooleanRef,
    private val context: Context,
    private val onSelected: (ComicMetadata) -> Unit,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        status.value = "Loading LastDodo…"
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        val path = runCatching { Uri.parse(url.orEmpty()).path.orEmpty() }.getOrDefault("")
        // Item pages have paths such as /items/123- or /en/items/123-, with an optional two-letter
        // segment before items and case ignored.
        val isItemPage = Regex("^/(?:[a-z]{2}/)?items/\\d+-", RegexOption.IGNORE_CASE).containsMatchIn(path)
        if (!isItemPage) {
            status.value = "Tap a comic in the LastDodo search results."
            return
        }

        // The shared extracting flag blocks a second script run while one is pending; only a parse
        // failure resets it, so after a success it stays set.
        if (!extracting.element && view != null) {
            extracting.element = true
            isLoading.value = true
            status.value = "Reading comic details and cover…"
            val extractionScript = readLookupScript(context, "LastDodoMetadata")
            view.evaluateJavascript(extractionScript) { rawResult ->
                val metadata = runCatching { parseLastDodoMetadata(rawResult) }
                    .getOrElse { error ->
                        extracting.element = false
                        // On failure, loading is cleared and the error message, or a fallback
                        // text, is shown.
                        isLoading.value = false
                        status.value = error.message ?: "Could not read this LastDodo item."
                        return@evaluateJavascript
                    }
                onSelected(metadata)
            }
        }
    }
}
