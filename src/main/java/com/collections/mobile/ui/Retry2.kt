/*
 * Binds a view model into a no-argument callable whose invoke casts the receiver and calls its
 * retry method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class Retry2(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "retry", "retry()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).retry()
    }
}
