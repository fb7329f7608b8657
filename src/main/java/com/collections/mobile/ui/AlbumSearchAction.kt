/*
 * Wraps an album search as a no-argument callback. Each invoke passes the stored barcode, scope,
 * title and artist state, status, searching flag, result list holder, view model and
 * barcode-failure callback to albumLookupDialogSearch, unchanged and in that order. The action
 * adds no logic of its own.
 */
package com.collections.mobile.ui

import androidx.compose.runtime.MutableState
import com.collections.mobile.data.AlbumSearchResult
import kotlinx.coroutines.CoroutineScope

internal class AlbumSearchAction(
    private val initialBarcode: String,
    private val scope: CoroutineScope,
    private val title: MutableState<String>,
    private val artist: MutableState<String>,
    private val status: MutableState<String>,
    private val isSearching: MutableState<Boolean>,
    private val results: MutableState<List<AlbumSearchResult>>,
    private val viewModel: CollectionViewModel,
    private val onBarcodeFailure: () -> Unit,
) : () -> Unit {
    override fun invoke() = albumLookupDialogSearch(
        initialBarcode,
        scope,
        title,
        artist,
        status,
        isSearching,
        results,
        viewModel,
        onBarcodeFailure,
    )
}
