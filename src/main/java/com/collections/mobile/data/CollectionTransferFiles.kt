/*
 * Keeps the cache files of phone-to-phone transfers in order. openOutgoing builds the stream that
 * sends an encoded header followed by a share file, and finishOutgoing later closes that stream
 * and deletes the file. The remove helpers delete received files and the working directories. Any
 * removal that leaves something on disk throws IllegalStateException through check, so callers
 * learn that cleanup failed instead of leaving files silently.
 */
package com.collections.mobile.data

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.SequenceInputStream

/**
 * The temporary files of phone-to-phone transfers in the cache directory: outgoing share files in
 * collection-shares and incoming payloads in nearby-transfer-test.
 */
class CollectionTransferFiles(private val cacheDirectory: File) {
    // The encoded header is sent first, followed by the file contents. Closing the stream closes both.
    fun openOutgoing(file: File, header: CollectionTransferHeader): InputStream =
        SequenceInputStream(ByteArrayInputStream(CollectionTransferProtocol.encodeHeader(header)), FileInputStream(file))

    /**
     * The stream is closed before its file is deleted, so the FileInputStream from openOutgoing no
     * longer holds it. A null stream or a null file skips only that step.
     */
    fun finishOutgoing(stream: InputStream?, file: File?) {
        stream?.close()
        file?.let(::removeOutgoing)
    }

    fun removeOutgoing(file: File) = remove(file)

    fun removeIncoming(file: File) = remove(file)

    // The working directory goes only once it is empty.
    fun cleanupReceive(directory: File, file: File) {
        // removeIncoming throws if the file stays, and then the directory delete below is never
        // attempted.
        removeIncoming(file)
        directory.delete()
    }

    // Files left behind when the app stopped during a transfer.
    fun removeAbandoned() {
        // forEach stops at the first tree that throws, so a failure in the first directory leaves
        // the second one untouched.
        listOf("collection-shares", "nearby-transfer-test").forEach { removeTree(File(cacheDirectory, it)) }
    }

    private fun remove(file: File) {
        // A file that is already gone counts as removed. Only a delete that fails on an existing
        // file throws.
        check(!file.exists() || file.delete()) { "A temporary transfer file could not be removed." }
    }

    companion object {
        fun removeTree(file: File) {
            // deleteRecursively may remove part of the tree before it returns false, so a failure
            // can leave a partly emptied directory.
            check(file.deleteRecursively()) { "Temporary transfer files could not be removed." }
        }
    }
}
