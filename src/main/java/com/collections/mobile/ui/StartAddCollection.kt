/*
 * Binds a view model into a zero-argument callable whose invoke casts the receiver and starts its
 * startAddCollection method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartAddCollection(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "startAddCollection", "startAddCollection()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).startAddCollection()
    }
}
