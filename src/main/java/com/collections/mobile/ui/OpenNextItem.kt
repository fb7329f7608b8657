/*
 * Binds a view model into a zero-argument callable; each invoke casts the receiver and calls its
 * openNextItem method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenNextItem(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "openNextItem", "openNextItem()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).openNextItem()
    }
}
