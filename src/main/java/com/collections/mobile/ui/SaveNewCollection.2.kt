package com.collections.mobile.ui

import com.collections.mobile.data.CollectionFieldDefinition
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 must match Function3; the descriptor lists two Strings, then a List with its element
 * type dropped.
 */
internal class SaveNewCollection(viewModel: Any) :
    FunctionReferenceImpl(
        3,
        viewModel,
        CollectionViewModel::class.java,
        "saveNewCollection",
        "saveNewCollection(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;)V",
        0,
    ),
    Function3<String, String, List<CollectionFieldDefinition>, Any?> {
    override fun invoke(p1: String, p2: String, p3: List<CollectionFieldDefinition>) {
        (receiver as CollectionViewModel).saveNewCollection(p1, p2, p3)
    }
}
