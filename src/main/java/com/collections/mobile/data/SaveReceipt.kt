/*
 * Saves a received file as a collection checked against the header's name and SHA-256 hash,
 * feeding the watchdog and publishing throttled progress while verifying.
 */
package com.collections.mobile.data

import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

private suspend fun NearbyCollectionTransfer.saveReceipt(
    file: File,
    metadata: CollectionTransferHeader,
    watchdog: CollectionVerificationWatchdog,
    token: Int
): CollectionTransferReceipt = coroutineScope {
    // Starting at zero lets the first update through once the clock is past 250 ms.
    var lastProgressMs = 0L
    receivedCollections.save(
        file = file,
        expectedName = metadata.name,
        expectedHash = metadata.sha256
    ) { percent, message ->
        ensureActive()
        // Reports progress to the watchdog on every callback, before any throttling.
        watchdog.progressed()
        val now = SystemClock.elapsedRealtime()
        // Throttle progress updates, but always report the final step.
        if (now - lastProgressMs >= 250L || percent == 99) {
            lastProgressMs = now
            scope.launch {
                if (current(token) && state.phase == NearbyTransferPhase.VERIFYING) {
                    publish(state.copy(percent = percent.coerceIn(0, 99), message = message))
                }
            }
        }
    }
}
