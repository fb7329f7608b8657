/*
 * Adapts a view model into a one-argument callable that passes each edited notes string on to its
 * updateLocalNotes method.
 */
package com.collections.mobile.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateLocalNotes(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "updateLocalNotes",
        "updateLocalNotes(Ljava/lang/String;)V",
        0,
    ),
    Function1<String, Any?> {
    /**
     * The text is forwarded unchanged, and the cast happens per call, so the receiver type is
     * checked only then.
     */
    override fun invoke(text: String) {
        (receiver as CollectionViewModel).updateLocalNotes(text)
    }
}
