/*
 * Wraps a view model as a no-argument callable; invoking it casts the bound receiver and calls its
 * navigateBack method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigateBack(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "navigateBack", "navigateBack()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).navigateBack()
    }
}
