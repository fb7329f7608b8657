/*
 * Loads the saved list view for viewKey by delegating straight to the store.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionListViewState
import com.collections.mobile.data.CollectionListViewStore

internal suspend fun itemListLoad(
    viewStore: CollectionListViewStore,
    viewKey: String
): CollectionListViewState = viewStore.load(viewKey)
