package com.collections.mobile.data

import kotlinx.coroutines.delay

// Fails only if the attempt identified by the token is still the current one.
private suspend fun awaitTimeout(transfer: NearbyCollectionTransfer, millis: Long, token: Int, message: String) {
    // delay is cancellable, so cancelling the coroutine skips the check.
    delay(millis)
    // Timers from an earlier attempt do nothing once their token is stale.
    if (transfer.current(token)) transfer.fail(message)
}
