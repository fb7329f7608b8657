/*
 * Packages deleteSelectedItem on one bound view model as a no-argument function value usable as a
 * callback.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private fun deleteSelectedItem(
    viewModel: CollectionViewModel
) {
    viewModel.deleteSelectedItem()
}

internal class DeleteSelectedItem(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "deleteSelectedItem", "deleteSelectedItem()V", 0),
    Function0<Any?> {
    /**
     * The constructor accepts Any, so a wrong receiver fails only here, with ClassCastException.
     */
    override fun invoke() {
        (receiver as CollectionViewModel).deleteSelectedItem()
    }
}
