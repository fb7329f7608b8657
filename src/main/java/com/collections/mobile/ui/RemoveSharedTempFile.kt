/*
 * Deletes the recorded outgoing share archive through CollectionTransferFiles rooted at the app
 * cache directory, and reports a failure as a share message instead of throwing it.
 */
package com.collections.mobile.ui

import android.app.Application
import com.collections.mobile.data.CollectionTransferFiles
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal suspend fun removePreparedShareFile(prepared: Ref.ObjectRef<File?>, model: CollectionViewModel): Result<Unit?> {
    val preparedResult = runCatching { prepared.element?.let { file -> CollectionTransferFiles(model.getApplication<Application>().cacheDir).removeOutgoing(file) } }
    preparedResult.exceptionOrNull()?.let {
        model._uiState.update { state ->
            state.copy(
                shareMessage = "The temporary sending file could not be removed. Restart the app to retry cleanup.",
            )
        }
    }
    // When no file was recorded, the result is a success holding null; on failure it still carries
    // the exception.
    return preparedResult
}
