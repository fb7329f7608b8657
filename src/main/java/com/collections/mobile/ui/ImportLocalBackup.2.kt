package com.collections.mobile.ui

import android.net.Uri
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes the same Uri type as ExportLocalBackup but targets importLocalBackup, so the two cannot be
 * swapped.
 */
internal class ImportLocalBackup(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "importLocalBackup",
        "importLocalBackup(Landroid/net/Uri;)V",
        0,
    ),
    Function1<Uri, Any?> {
    override fun invoke(uri: Uri) {
        (receiver as CollectionViewModel).importLocalBackup(uri)
    }
}
