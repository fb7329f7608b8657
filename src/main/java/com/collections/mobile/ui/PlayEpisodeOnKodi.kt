/*
 * Asks a Kodi player to play one series episode and mirrors the request's progress in the view
 * model's UI state. The state first marks a send as in progress for this episode, with any earlier
 * message cleared. The call then runs off the caller's thread, and its outcome clears the busy
 * flag and sets either a success or an error message.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.KodiControlClient
import com.collections.mobile.data.KodiRemotePlayer
import com.collections.mobile.data.SeriesEpisode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun playEpisodeOnKodi(
    model: CollectionViewModel,
    episode: SeriesEpisode,
    player: KodiRemotePlayer
) {
    // Clearing the message and success flag here keeps the result of an earlier send from showing
    // while this one is pending.
    model._uiState.update {
        it.copy(
            isSendingToKodi = true,
            kodiPlaybackTargetId = episode.id,
            kodiPlaybackMessage = null,
            kodiPlaybackSucceeded = false
        )
    }
    runCatching {
        // playFile runs on the IO dispatcher, and any exception it throws leads to the failure
        // branch.
        withContext(Dispatchers.IO) {
            KodiControlClient(player).playFile(episode.location)
        }
    }.onSuccess {
        // Both outcomes keep kodiPlaybackTargetId set to this episode after the busy flag
        // drops.
        model._uiState.update {
            it.copy(
                isSendingToKodi = false,
                kodiPlaybackTargetId = episode.id,
                kodiPlaybackMessage = "Playback started on ${player.name}.",
                kodiPlaybackSucceeded = true
            )
        }
    }.onFailure { error ->
        model._uiState.update {
            // An exception without a message falls back to the fixed episode text.
            it.copy(
                isSendingToKodi = false,
                kodiPlaybackTargetId = episode.id,
                kodiPlaybackMessage = error.message ?: "Kodi could not play this episode.",
                kodiPlaybackSucceeded = false
            )
        }
    }
}
