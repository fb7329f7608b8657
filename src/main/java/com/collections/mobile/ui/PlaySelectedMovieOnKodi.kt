/*
 * Sends a movie's file location to a Kodi player and reports progress through the view model's UI
 * state, using the same busy-then-result sequence as the episode flow. The location is passed in
 * separately from the item details, which only supply the id marked as the playback target.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.KodiControlClient
import com.collections.mobile.data.KodiRemotePlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun playSelectedMovieOnKodi(
    model: CollectionViewModel,
    details: CollectionItemDetails,
    player: KodiRemotePlayer,
    location: String
) {
    // Marks this movie as the target and resets the previous result before the request starts.
    model._uiState.update {
        it.copy(
            isSendingToKodi = true,
            kodiPlaybackTargetId = details.id,
            kodiPlaybackMessage = null,
            kodiPlaybackSucceeded = false
        )
    }
    runCatching {
        withContext(Dispatchers.IO) {
            KodiControlClient(player).playFile(location)
        }
    }.onSuccess {
        model._uiState.update {
            // kodiPlaybackTargetId is left unchanged here and keeps whatever the state holds at
            // this moment.
            it.copy(
                isSendingToKodi = false,
                kodiPlaybackMessage = "Playback started on ${player.name}.",
                kodiPlaybackSucceeded = true
            )
        }
    }.onFailure { error ->
        model._uiState.update {
            // An exception without a message falls back to the fixed movie text.
            it.copy(
                isSendingToKodi = false,
                kodiPlaybackMessage = error.message ?: "Kodi could not play this movie.",
                kodiPlaybackSucceeded = false
            )
        }
    }
}
