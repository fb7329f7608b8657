/*
 * Creates a collection on the server through the API client. It also defines a three-argument
 * function object bound to one view model, which forwards its arguments to that model's
 * saveNewCollection.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionDetails
import com.collections.mobile.data.CollectionFieldDefinition
import com.collections.mobile.data.NewCollectionDefinition
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Packs name, type and field definitions into a NewCollectionDefinition and returns the collection
 * details the API client gives back.
 */
internal suspend fun CollectionViewModel.saveCollectionRemotely(
    name: String,
    type: String,
    fields: List<CollectionFieldDefinition>
): CollectionDetails = apiClient.createCollection(
    NewCollectionDefinition(
        name,
        type,
        fields
    )
)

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
    // The stored receiver is cast back to CollectionViewModel.
    override fun invoke(name: String, type: String, fields: List<CollectionFieldDefinition>) {
        (receiver as CollectionViewModel).saveNewCollection(name, type, fields)
    }
}
