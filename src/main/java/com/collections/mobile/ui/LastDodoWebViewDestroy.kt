/*
 * Releases a WebView's resources by destroying it, for use as a callback.
 */
package com.collections.mobile.ui

import android.webkit.WebView

internal object LastDodoWebViewDestroy : (WebView) -> Unit {
    override fun invoke(webView: WebView) {
        webView.destroy()
    }
}
