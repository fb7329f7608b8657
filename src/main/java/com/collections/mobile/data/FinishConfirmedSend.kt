/*
 * Ends a send that the receiver has confirmed. The outgoing stream and file are cleaned up whether
 * or not the coroutine is cancelled. Only if token still matches the current transfer is the state
 * released and a SUCCESS state at 100 percent published. A cleanup failure turns into a failure
 * message for the current transfer and is ignored for a stale one.
 */
package com.collections.mobile.data

import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun NearbyCollectionTransfer.finishConfirmedSend(
    token: Int,
    sentStream: InputStream?,
    sentFile: File?
) {
    try {
        // Cleanup of the outgoing file must finish even if the transfer is cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            // finishOutgoing throws IllegalStateException when the file stays on disk, and that
            // exception lands in the catch below.
            temporaryFiles.finishOutgoing(sentStream, sentFile)
        }
        // A stale token means a newer transfer owns the state, so nothing is published.
        if (current(token)) {
            // Built before release() so the message uses peerName from the state as it stood
            // before releasing.
            val successState = state.copy(
                phase = NearbyTransferPhase.SUCCESS,
                percent = 100,
                message = "Received and saved in Other collections on ${state.peerName}."
            )
            release()
            publish(successState)
        }
    } catch (error: Exception) {
        // Cleanup failures of a superseded transfer are dropped silently.
        if (current(token)) {
            // In this path no SUCCESS state is published, even though the collection already
            // arrived on the other phone.
            fail("The collection was received, but its temporary sending file could not be removed. Restart the app to retry cleanup.")
        }
    }
}
