package com.collections.mobile.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Runs the download on the IO dispatcher and reports the outcome only through the UI state.
 * Only cancellation is rethrown to the caller.
 */
internal suspend fun loadRemoteImage(
    downloader: (String) -> ByteArray,
    url: String,
    model: CollectionViewModel,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            prepareRemoteImage(downloader, url)
        }
    }.onSuccess { image ->
        model._uiState.update {
            // A new download replaces the prepared image and cancels any pending removal of the
            // existing image.
            it.copy(
                preparedImage = image,
                isImageProcessing = false,
                removeExistingImage = false,
            )
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
        model._uiState.update {
            // On failure any earlier prepared image is kept. A missing exception message falls
            // back to fixed text.
            it.copy(
                isImageProcessing = false,
                error = error.message
                    ?: "The online artwork could not be downloaded.",
            )
        }
    }
}
