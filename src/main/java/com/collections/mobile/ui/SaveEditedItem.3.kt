package com.collections.mobile.ui

import com.collections.mobile.data.NewCollectionItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes the same item type as SaveNewItem but targets saveEditedItem, so the two cannot be
 * swapped.
 */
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
    override fun invoke(p1: NewCollectionItem) {
        (receiver as CollectionViewModel).saveEditedItem(p1)
    }
}
