/*
 * Turns a view model into a no-argument callable; each call casts the receiver and runs its retry
 * method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class Retry4(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "retry", "retry()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).retry()
    }
}
