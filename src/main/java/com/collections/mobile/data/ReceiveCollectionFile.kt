/*
 * Verifies a received collection share before it is accepted and remembers the last file that
 * passed. receiveCollectionFile first clears any earlier record. It then checks the file with a
 * callback that aborts on cancellation or on watchdog expiry, compares the receipt's name with the
 * header's, and only after that records the file and header.
 */
package com.collections.mobile.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

const val COLLECTION_VERIFICATION_SLOW_MESSAGE = "Large libraries take longer to check. Keep both phones open."
const val COLLECTION_VERIFICATION_STALLED_MESSAGE =
    "Checking the received collection stopped making progress. Please try again."

/**
 * Thrown for a cancelled job as well as for an expired watchdog, so both cases carry the stalled
 * message.
 */
class CollectionReceiptCancelledException : IOException(COLLECTION_VERIFICATION_STALLED_MESSAGE)

/**
 * The file receiveCollectionFile verified last, with its header, until ReceivedCollectionStore.accept
 * stores it or invalidateCollectionReceipt drops it.
 */
@Volatile internal var verifiedCollectionReceipt: Pair<File, CollectionTransferHeader>? = null

/**
 * Checks a received share file in a throwaway store under the cache directory and reports what it
 * holds. Every checking step counts as progress for the watchdog; a cancelled transfer or an expired
 * watchdog stops the check.
 */
suspend fun receiveCollectionFile(
    context: Context,
    file: File,
    header: CollectionTransferHeader,
    watchdog: CollectionVerificationWatchdog,
): CollectionTransferReceipt {
    // Cleared first, so a failed or cancelled check never leaves an older file marked as verified.
    invalidateCollectionReceipt()
    // Null when the caller has no Job. Then job?.isActive == false is never true, and only the
    // watchdog can stop the check.
    val job = currentCoroutineContext()[Job]
    val receipt = LocalCollectionStore.inspectCollectionShare(file, File(context.cacheDir, "nearby-transfer-test")) { _, _ ->
        if (job?.isActive == false || watchdog.expired()) throw CollectionReceiptCancelledException()
        watchdog.progressed()
    }
    // On a name mismatch require throws IllegalArgumentException, and no receipt is recorded.
    require(receipt.name == header.name) { "The received collection does not match the transfer information." }
    verifiedCollectionReceipt = file to header
    return receipt
}

fun invalidateCollectionReceipt() {
    verifiedCollectionReceipt = null
}
