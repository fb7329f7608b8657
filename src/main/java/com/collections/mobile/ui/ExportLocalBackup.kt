/*
 * Writes a local database backup to a user-chosen document and pushes each progress report into
 * the UI state. A callable class binds a view model so that callers can pass its exportLocalBackup
 * wherever a Uri handler is expected.
 */
package com.collections.mobile.ui

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.flow.update
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal suspend fun CollectionViewModel.exportDatabaseBackup(uri: Uri) {
    // Mode wt truncates the target, so a shorter backup leaves no old bytes behind; a null stream
    // ends the export with an error.
    val output = getApplication<Application>().contentResolver.openOutputStream(uri, "wt")
        ?: error("The selected backup file could not be opened.")
    // use closes the stream even if exportBackup throws.
    output.use { stream ->
        localCollectionStore.exportBackup(stream) { percent, message ->
            _uiState.update {
                it.copy(
                    // Progress stays active until 100 percent is reported
                    backupProgress = BackupProgress(percent, message, percent < 100)
                )
            }
        }
    }
}

internal class ExportLocalBackup(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "exportLocalBackup",
        "exportLocalBackup(Landroid/net/Uri;)V",
        0,
    ),
    Function1<Uri, Any?> {
    /**
     * The receiver was stored as Any, so it is cast back before forwarding.
     */
    override fun invoke(uri: Uri) {
        (receiver as CollectionViewModel).exportLocalBackup(uri)
    }
}
