/*
 * Receives a collection header and file from the input stream, publishing whole-number progress,
 * capped at 99, only while this transfer is still current and transferring.
 */
package com.collections.mobile.data

import java.io.File
import java.io.InputStream
import kotlinx.coroutines.launch

internal suspend fun NearbyCollectionTransfer.receiveHeader(
    directory: File,
    input: InputStream,
    file: File,
    token: Int
): CollectionTransferHeader {
    directory.mkdirs()
    // Starting at -1 lets the first callback publish, even at 0%.
    var reportedPercent = -1
    return CollectionTransferProtocol.receive(input, file) { received, total ->
        val percent = ((received * 100L) / total).toInt().coerceAtMost(99)
        if (percent != reportedPercent) {
            reportedPercent = percent
            scope.launch {
                if (current(token) && state.phase == NearbyTransferPhase.TRANSFERRING) {
                    publish(state.copy(percent = percent))
                }
            }
        }
    }
}
