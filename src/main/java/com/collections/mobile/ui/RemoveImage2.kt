/*
 * Wraps a view model as a zero-argument callable; calling it casts the bound receiver and runs its
 * removeImage method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RemoveImage2(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, CollectionViewModel::class.java, "removeImage", "removeImage()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CollectionViewModel).removeImage()
    }
}
