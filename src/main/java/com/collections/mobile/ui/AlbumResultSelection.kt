/*
 * Runs an album pick as a click callback: it launches a coroutine that sets the loading flag and
 * status text, loads metadata for the chosen result through the view model and hands it to
 * onSelected. Other failures only change the status text, and the loading flag is cleared in every
 * outcome.
 */
package com.collections.mobile.ui

import androidx.compose.runtime.MutableState
import com.collections.mobile.data.AlbumMetadata
import com.collections.mobile.data.AlbumSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal class AlbumResultSelection(
    private val scope: CoroutineScope,
    private val onSelected: (AlbumMetadata) -> Unit,
    private val viewModel: CollectionViewModel,
    private val result: AlbumSearchResult,
    private val isLoadingDetails: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isLoadingDetails.value = true
            try {
                status.value = "Loading album details and artwork…"
                onSelected(viewModel.loadAlbumMetadata(result))
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so it propagates, instead of being reported as a load
                // failure by the catch below.
                throw cause
            } catch (exception: Exception) {
                status.value = "Album details could not be loaded. Tap the result to try again."
            } finally {
                isLoadingDetails.value = false
            }
        }
    }
}
