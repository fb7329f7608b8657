/*
 * Click callback bound to one item. It passes that item, together with the filtered list it was
 * shown in, to onItemClick.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary

private class ItemClickAction(
    private val onItemClick: (CollectionItemSummary, List<CollectionItemSummary>) -> Unit,
    private val item: CollectionItemSummary,
    private val filteredItems: List<CollectionItemSummary>
) : () -> Unit {
    override fun invoke() {
        onItemClick(item, filteredItems)
    }
}
