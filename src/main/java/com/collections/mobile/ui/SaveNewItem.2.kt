package com.collections.mobile.ui

import com.collections.mobile.data.NewCollectionItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes the same item type as SaveEditedItem but targets saveNewItem, so the two cannot be
 * swapped.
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
    override fun invoke(p1: NewCollectionItem) {
        (receiver as CollectionViewModel).saveNewItem(p1)
    }
}
