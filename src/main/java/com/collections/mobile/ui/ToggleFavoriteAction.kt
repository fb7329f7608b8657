/*
 * Callback bound to one collection item summary. It passes that item to the view model's
 * toggleFavorite.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary

internal class ToggleFavoriteAction(
    private val viewModel: CollectionViewModel,
    private val item: CollectionItemSummary
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(item)
    }
}
