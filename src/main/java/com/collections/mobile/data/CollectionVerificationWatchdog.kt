package com.collections.mobile.data

class CollectionVerificationWatchdog(
    private val now: () -> Long,
) {
    /**
     * Both limits count from construction time.
     */
    private val startedAt = now()

    /**
     * Volatile so expired sees progressed calls made on other threads.
     */
    @Volatile private var lastProgressAt = startedAt

    fun progressed() {
        lastProgressAt = now()
    }

    // Expires after a stall without progress or once the overall time budget is used up.
    fun expired(): Boolean {
        val current = now()
        // Stall after 120000 ms (2 minutes); total budget 30 * 60 * 1000 = 1800000 ms (30
        // minutes).
        return current - lastProgressAt >= STALL_TIMEOUT_MS ||
            current - startedAt >= MAX_DURATION_MS
    }

    // Stalled once expired; slow once checking has taken longer than SLOW_AFTER_MS.
    fun snapshot(): CollectionVerificationWatchdogState = when {
        expired() -> CollectionVerificationWatchdogState.Stalled
        now() - startedAt >= SLOW_AFTER_MS -> CollectionVerificationWatchdogState.SlowForLargeLibrary
        else -> CollectionVerificationWatchdogState.Healthy
    }

    companion object {
        const val SLOW_AFTER_MS = 30_000L
        const val STALL_TIMEOUT_MS = 120_000L
        const val MAX_DURATION_MS = 30 * 60 * 1_000L
    }
}
