/*
 * Adapts a view model into a one-argument callable that forwards each StorageMode it receives to
 * that model's applyStorageMode method.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.StorageMode
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ApplyStorageMode(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "applyStorageMode",
        "applyStorageMode(Lcom/collections/mobile/data/StorageMode;)V",
        0,
    ),
    Function1<StorageMode, Any?> {
    /**
     * The receiver is cast only here, so a wrong receiver type fails when called, not when
     * constructed.
     */
    override fun invoke(mode: StorageMode) {
        (receiver as CollectionViewModel).applyStorageMode(mode)
    }
}
