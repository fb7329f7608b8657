/*
 * Writes a share archive into the app cache and returns a header holding the archive's byte
 * length, SHA-256 digest and name. The archive file is stored in `prepared` before anything is
 * written, so removePreparedShareFile can delete a partly written archive if export fails. When
 * `requests` is null, every collection that getCollectionsForSharing returns is requested. While
 * the export runs, progress is copied into the UI state as a BackupProgress.
 */
package com.collections.mobile.ui

import android.app.Application
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionShareRequest
import com.collections.mobile.data.CollectionTransferHeader
import com.collections.mobile.data.CollectionTransferProtocol
import com.collections.mobile.data.SharingProfile
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.buildShareHeader(
    model: CollectionViewModel,
    prepared: Ref.ObjectRef<File?>,
    requests: List<CollectionShareRequest>?,
    client: CollectionApiClient,
    cacheOnly: Boolean,
    name: String,
    profile: SharingProfile,
): CollectionTransferHeader {
    val directory = File(model.getApplication<Application>().cacheDir, "collection-shares")
            .also(File::mkdirs)
        // The random UUID gives each run its own archive name, so repeated or overlapping shares
        // do not overwrite each other's file.
        val archiveFile = File(
            directory,
            "Collections-${UUID.randomUUID()}.collection-share.zip",
        ).also { prepared.element = it }
        val shareRequests = requests
            ?: client.getCollectionsForSharing(cacheOnly).map { CollectionShareRequest(it.id) }
        // The progress callback calls ensureActive first, so cancelling the scope throws inside
        // the export and stops it part way.
        archiveFile.outputStream().use { output ->
            client.exportRequestedShare(
                shareRequests,
                directory,
                output,
                profile,
                name,
                cacheOnly,
            ) { current, message ->
                ensureActive()
                model._uiState.update {
                    it.copy(
                        shareProgress = BackupProgress(current, message, true),
                    )
                }
            }
        }
        // The length and hash are read only after `use` has closed the stream, so they cover the
        // whole written archive.
        val header = CollectionTransferHeader(
            bytes = archiveFile.length(),
            sha256 = CollectionTransferProtocol.sha256(archiveFile),
            name = name,
        )
        CollectionTransferProtocol.encodeHeader(header)
    return header
}
