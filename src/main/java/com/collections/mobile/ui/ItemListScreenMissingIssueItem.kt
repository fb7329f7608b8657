/*
 * Renders one missing-issue row for a lazy-list index, wiring its add and bought-toggle actions to
 * the view model.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ItemListScreenMissingIssueItem(
    private val items: List<MissingComicIssueListItem>,
    private val viewModel: CollectionViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Remembered per view model and item so that recompositions reuse the same callback
        // instead of building a new one.
        val handleAddIssue = remember(viewModel, item) { { viewModel.addPlaceholderOwned(item) } }
        MissingComicIssueRow(
            item = item,
            onAddIssue = handleAddIssue,
            onToggleBought = remember(viewModel, item) { ToggleComicIssueBoughtAction(viewModel, item) },
        )
    }
}
