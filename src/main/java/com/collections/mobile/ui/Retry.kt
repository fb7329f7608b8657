/*
 * Binds retry on one view model into a no-argument function value passable as a callback.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private fun retry(
    viewModel: CollectionViewModel
) {
    viewModel.retry()
}

internal class Retry(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "retry", "retry()V", 0),
    Function0<Any?> {
    /**
     * The cast happens per call, failing here if the receiver is the wrong type.
     */
    override fun invoke() {
        (receiver as CollectionViewModel).retry()
    }
}
