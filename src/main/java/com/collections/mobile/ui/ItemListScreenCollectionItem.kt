/*
 * Renders one row of the collection item list for a lazy-list index: a tap opens the item together
 * with the filtered list, and a long press toggles the item's selection in the view model.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionListViewMode

internal class ItemListScreenCollectionItem(
    private val items: List<CollectionItemSummary>,
    private val state: CollectionUiState,
    private val onItemClick: (CollectionItemSummary, List<CollectionItemSummary>) -> Unit,
    private val filteredItems: List<CollectionItemSummary>,
    private val viewModel: CollectionViewModel,
    private val selectedItemId: String?,
    private val compactRows: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val collection = state.selectedCollection
        // Remembered so the row keeps the same lambda across recompositions until the callback,
        // item or filtered list changes; the tap passes filteredItems, not items, alongside the
        // tapped item.
        val handleItemClick = remember(onItemClick, item, filteredItems) { { onItemClick(item, filteredItems) } }
        val handleItemLongClick = remember(viewModel, item) { { viewModel.toggleItemSelection(item.id) } }
        CollectionItemRow(
            item,
            collection,
            handleItemClick,
            handleItemLongClick,
            viewModel,
            item.id == selectedItemId,
            compactRows,
            state.appearance.listViewMode == CollectionListViewMode.QUICK,
        )
    }
}
