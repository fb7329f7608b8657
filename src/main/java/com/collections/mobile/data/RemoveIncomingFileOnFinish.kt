/*
 * Passes a finished transfer's incoming file to the temporary files' removeIncoming.
 */
package com.collections.mobile.data

import java.io.File

private fun NearbyCollectionTransfer.removeIncomingFileOnFinish(file: File) {
    temporaryFiles.removeIncoming(file)
}
