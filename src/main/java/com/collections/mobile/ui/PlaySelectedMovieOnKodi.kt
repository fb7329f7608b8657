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
    // The message is reset before sending, so an old result is not shown during this request.
    model._uiState.update {
        it.copy(
            isSendingToKodi = true,
            sendingKodiConsumableId = details.id,
            remotePlaybackMessage = null,
            remotePlaybackSuccess = false
        )
    }
    runCatching {
        withContext(Dispatchers.IO) {
            // The location comes from the caller, not from details.
            KodiControlClient(player).playFile(location)
        }
    }.onSuccess {
        model._uiState.update {
            // sendingKodiConsumableId is left unchanged here and keeps whatever the state holds at
            // this moment.
            it.copy(
                isSendingToKodi = false,
                remotePlaybackMessage = "Playback started on ${player.name}.",
                remotePlaybackSuccess = true
            )
        }
    }.onFailure { error ->
        model._uiState.update {
            it.copy(
                isSendingToKodi = false,
                remotePlaybackMessage = error.message ?: "Kodi could not play this movie.",
                remotePlaybackSuccess = false
            )
        }
    }
}
