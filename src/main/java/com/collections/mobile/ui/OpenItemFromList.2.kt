package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 must match Function2, and the descriptor drops List's element type.
 */
internal class OpenItemFromList(viewModel: Any) :
    FunctionReferenceImpl(
        2,
        viewModel,
        CollectionViewModel::class.java,
        "openItemFromList",
        "openItemFromList(Lcom/collections/mobile/data/CollectionItemSummary;Ljava/util/List;)V",
        0,
    ),
    Function2<CollectionItemSummary, List<CollectionItemSummary>, Any?> {
    /**
     * Arguments keep their order: the item first, then the list.
     */
    override fun invoke(p1: CollectionItemSummary, p2: List<CollectionItemSummary>) {
        (receiver as CollectionViewModel).openItemFromList(p1, p2)
    }
}
