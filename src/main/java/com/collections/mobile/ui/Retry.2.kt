package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class Retry(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "retry", "retry()V", 0),
    Function0<Any?> {
    /**
     * The cast runs on every call and throws ClassCastException for a non-CollectionViewModel
     * receiver.
     */
    override fun invoke() {
        (receiver as CollectionViewModel).retry()
    }
}
