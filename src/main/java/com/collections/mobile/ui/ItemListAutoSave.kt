/*
 * Debounced save of a list view. After a short pause it writes state under viewKey, but only when
 * remembering is allowed and the list has laid out at least one item. Cancelling the coroutine
 * during the delay skips the save.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.collections.mobile.data.CollectionListViewState
import com.collections.mobile.data.CollectionListViewStore

import kotlinx.coroutines.delay

internal suspend fun itemListAutoSave(
    state: CollectionListViewState,
    listState: LazyListState,
    canRemember: State<Boolean>,
    viewStore: CollectionListViewStore,
    viewKey: String
) {
    // Wait briefly before persisting the current list view
    delay(300)
    if (itemListCanRemember(canRemember) && listState.layoutInfo.totalItemsCount > 0) {
        saveItemListView(viewStore = viewStore, viewKey = viewKey, view = state)
    }
}
