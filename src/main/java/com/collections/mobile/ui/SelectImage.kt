/*
 * Turns a picked image Uri into a prepared image using the application context. It also wraps a
 * view model's selectImage as a one-argument function object.
 */
package com.collections.mobile.ui

import android.net.Uri
import com.collections.mobile.data.ImageProcessor
import com.collections.mobile.data.PreparedImage
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The result is nullable and is passed through unchanged from ImageProcessor.prepare.
 */
internal suspend fun CollectionViewModel.prepareSelectedImage(uri: Uri): PreparedImage? =
    ImageProcessor.prepare(getApplication(), uri)

private fun selectImage(
    viewModel: CollectionViewModel,
    uri: Uri
) {
    viewModel.selectImage(uri)
}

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
    /**
     * Casting the receiver means any receiver other than a CollectionViewModel throws
     * ClassCastException.
     */
    override fun invoke(uri: Uri) {
        (receiver as CollectionViewModel).selectImage(uri)
    }
}
