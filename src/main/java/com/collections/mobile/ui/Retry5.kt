/*
 * Packages a view model as a zero-argument callable whose invoke casts the bound receiver and
 * calls retry.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class Retry5(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "retry", "retry()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).retry()
    }
}
