/*
 * Saves the list's current view when the effect is disposed. It builds the view from the scroll
 * state plus the current query, sort, category, favorites and genre selections, and stores it
 * under viewKey. The save is skipped if remembering is disabled or the list has no laid-out items.
 * Unlike the autosave path, the write runs directly inside dispose and is not moved to
 * Dispatchers.IO.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.collections.mobile.data.CollectionListViewStore

internal class ItemListDisposeEffect(
    private val listState: LazyListState,
    private val viewStore: CollectionListViewStore,
    private val viewKey: String,
    private val canRemember: State<Boolean>,
    private val query: MutableState<String>,
    private val selectedSortName: MutableState<String>,
    private val selectedCategory: MutableState<String>,
    private val favoritesOnly: MutableState<Boolean>,
    private val selectedGenre: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        if (itemListCanRemember(canRemember) && listState.layoutInfo.totalItemsCount > 0) {
            viewStore.save(
                viewKey,
                itemListCurrentView(
                    listState,
                    query,
                    selectedSortName,
                    selectedCategory,
                    favoritesOnly,
                    selectedGenre
                )
            )
        }
    }
}
