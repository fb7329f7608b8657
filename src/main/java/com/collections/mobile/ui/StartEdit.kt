/*
 * Binds startEdit on one view model into a no-argument function value usable as a callback.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private fun startEdit(
    viewModel: CollectionViewModel
) {
    viewModel.startEdit()
}

internal class StartEdit(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "startEdit", "startEdit()V", 0),
    Function0<Any?> {
    /**
     * The receiver is typed Any, so this cast can throw ClassCastException.
     */
    override fun invoke() {
        (receiver as CollectionViewModel).startEdit()
    }
}
