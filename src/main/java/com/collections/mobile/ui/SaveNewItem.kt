/*
 * Creates an item in a collection through the API client, sending an image only when one was
 * prepared. It also defines a one-argument function object that forwards a NewCollectionItem to a
 * bound view model's saveNewItem.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.PreparedImage
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal suspend fun CollectionViewModel.saveNewItemRemotely(
    collection: CollectionSummary,
    item: NewCollectionItem,
    image: PreparedImage?
): CollectionItemDetails = apiClient.createItem(
    collection.id,
    item,
    image
)

/**
 * Arity 1, the view model as receiver, and the method's name and JVM descriptor identify the
 * function this object stands for.
 */
internal class SaveNewItem(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "saveNewItem",
        "saveNewItem(Lcom/collections/mobile/data/NewCollectionItem;)V",
        0,
    ),
    Function1<NewCollectionItem, Any?> {
    override fun invoke(item: NewCollectionItem) {
        (receiver as CollectionViewModel).saveNewItem(item)
    }
}
