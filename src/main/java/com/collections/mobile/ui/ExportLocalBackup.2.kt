package com.collections.mobile.ui

import android.net.Uri
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes the same Uri type as ImportLocalBackup but targets exportLocalBackup, so the two cannot be
 * swapped.
 */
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
    override fun invoke(uri: Uri) {
        (receiver as CollectionViewModel).exportLocalBackup(uri)
    }
}
