/*
 * Binds openItemFromList on one view model into a two-argument function value that takes an item
 * and a list of items and passes both through unchanged.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private fun openItemFromList(
    viewModel: CollectionViewModel,
    item: CollectionItemSummary,
    items: List<CollectionItemSummary>
) {
    viewModel.openItemFromList(item, items)
}

/**
 * The arity 2 and the JVM signature given to the superclass must match openItemFromList, since
 * they describe the referenced method.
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
     * The receiver is cast on each call, so a non-CollectionViewModel constructor argument fails
     * only here.
     */
    override fun invoke(item: CollectionItemSummary, visibleItems: List<CollectionItemSummary>) {
        (receiver as CollectionViewModel).openItemFromList(item, visibleItems)
    }
}
