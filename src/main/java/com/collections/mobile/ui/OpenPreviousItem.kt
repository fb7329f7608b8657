/*
 * Exposes a view model as a no-argument callable whose invoke casts the bound receiver and calls
 * its openPreviousItem method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenPreviousItem(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "openPreviousItem", "openPreviousItem()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).openPreviousItem()
    }
}
