/*
 * Binds removeImage on one view model into a no-argument function value for use as a callback.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private fun removeImage(
    viewModel: CollectionViewModel
) {
    viewModel.removeImage()
}

internal class RemoveImage(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "removeImage", "removeImage()V", 0),
    Function0<Any?> {
    /**
     * The receiver was stored as Any, so this cast can throw ClassCastException.
     */
    override fun invoke() {
        (receiver as CollectionViewModel).removeImage()
    }
}
