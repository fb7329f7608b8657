/*
 * Saves edits to an existing item. saveEditedItemRemotely sends the command and the optional image
 * to the API client under the collection and item ids, then returns the updated details.
 * SaveEditedItem is a one-argument function reference bound to a view model, and it passes each
 * item on to saveEditedItem.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.PreparedImage
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal suspend fun saveEditedItemRemotely(
    model: CollectionViewModel,
    collection: CollectionSummary,
    existing: CollectionItemDetails,
    command: NewCollectionItem,
    image: PreparedImage?,
): CollectionItemDetails = model.apiClient.updateItem(
    collectionId = collection.id,
    itemId = existing.id,
    item = command,
    image = image,
)

private fun saveEditedItem(
    viewModel: CollectionViewModel,
    item: NewCollectionItem
) {
    viewModel.saveEditedItem(item)
}

internal class SaveEditedItem(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "saveEditedItem",
        "saveEditedItem(Lcom/collections/mobile/data/NewCollectionItem;)V",
        0,
    ),
    Function1<NewCollectionItem, Any?> {
    /**
     * The receiver is cast to CollectionViewModel, so a SaveEditedItem bound to any other object
     * throws ClassCastException when invoked.
     */
    override fun invoke(item: NewCollectionItem) {
        (receiver as CollectionViewModel).saveEditedItem(item)
    }
}
