package com.collections.mobile.data

import kotlinx.coroutines.delay

// Polls once a second while verifying and fails the transfer when the watchdog expires.
private suspend fun NearbyCollectionTransfer.awaitVerification(
    token: Int,
    watchdog: CollectionVerificationWatchdog
) {
    // Stops once the transfer is superseded or leaves VERIFYING.
    while (current(token) && state.phase == NearbyTransferPhase.VERIFYING) {
        delay(1000L)
        // Checked after each delay, so expiry is noticed within about a second.
        if (watchdog.expired()) {
            fail("Checking the received collection stopped making progress. Please try again.")
            return
        }
    }
}
