/*
 * Adapts a view model into a one-argument callable that forwards each selected Uri to its
 * selectImage method.
 */
package com.collections.mobile.ui

import android.net.Uri
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity, owner class, name and JVM signature passed up describe the referenced method for
 * reflection.
 */
internal class SelectImage2(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "selectImage",
        "selectImage(Landroid/net/Uri;)V",
        0,
    ),
    Function1<Uri, Any?> {
    override fun invoke(uri: Uri) {
        (receiver as CollectionViewModel).selectImage(uri)
    }
}
