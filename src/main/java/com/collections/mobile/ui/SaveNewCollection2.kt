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
     * Both String arguments share a type, so only their order keeps name and type apart.
     */
    override fun invoke(name: String, type: String, fields: List<CollectionFieldDefinition>) {
        (receiver as CollectionViewModel).saveNewCollection(name, type, fields)
    }
}
