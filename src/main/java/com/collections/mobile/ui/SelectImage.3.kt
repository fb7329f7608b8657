package com.collections.mobile.ui

import android.net.Uri
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the Uri descriptor must agree with the real selectImage parameter.
 */
internal class SelectImage(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "selectImage",
        "selectImage(Landroid/net/Uri;)V",
        0,
    ),
    Function1<Uri, Any?> {
    override fun invoke(p1: Uri) {
        (receiver as CollectionViewModel).selectImage(p1)
    }
}
