/*
 * Writes a list view to the store under viewKey on the IO dispatcher. It suspends the caller until
 * the write returns.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionListViewState
import com.collections.mobile.data.CollectionListViewStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveItemListView(
    viewStore: CollectionListViewStore,
    viewKey: String,
    view: CollectionListViewState
) = withContext(Dispatchers.IO) {
    viewStore.save(viewKey, view)
}
