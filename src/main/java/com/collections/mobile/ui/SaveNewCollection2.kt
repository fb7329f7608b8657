package com.collections.mobile.ui

import com.collections.mobile.data.CollectionFieldDefinition
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Matches SaveNewCollection on name, signature and arity, so the two compare equal on the same
 * view model.
 */
internal class SaveNewCollection2(viewModel: Any) :
    FunctionReferenceImpl(
        3,
        viewModel,
        CollectionViewModel::class.java,
        "saveNewCollection",
        "saveNewCollection(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;)V",
        0,
    ),
    Function3<String, String, List<CollectionFieldDefinition>, Any?> {
    /**
     * Both String arguments share a type, so only their order keeps p1 and p2 apart.
     */
    override fun invoke(p1: String, p2: String, p3: List<CollectionFieldDefinition>) {
        (receiver as CollectionViewModel).saveNewCollection(p1, p2, p3)
    }
}
