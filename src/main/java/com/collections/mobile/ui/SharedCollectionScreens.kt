package com.collections.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each label is one shared top-level lambda, so every screen passes the same instance. The
 * receiver type matches the slot it fills: RowScope for button content, no receiver for text field
 * placeholders and dialog titles.
 */
internal val receiveCollectionLabel: @Composable RowScope.() -> Unit = {
    Text("Receive a collection")
}
internal val addNotesLabel: @Composable RowScope.() -> Unit = {
    Text("Add notes")
}
internal val searchCollectionsPlaceholder: @Composable () -> Unit = {
    Text("Search collections or sender")
}
internal val receiveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Receive")
}
/**
 * The LazyItemScope receiver lets this be passed straight to a lazy list item.
 */
internal val linearProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Retry")
}
internal val deleteCollectionTitle: @Composable () -> Unit = {
    Text("Delete collection?")
}
/**
 * The error color marks the destructive choice, unlike the plain Cancel label.
 */
internal val deleteCollectionButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Delete collection", color = MaterialTheme.colorScheme.error)
}
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
internal val searchItemsPlaceholder: @Composable () -> Unit = {
    Text("Search items")
}
internal val allCategoriesLabel: @Composable () -> Unit = {
    Text("All categories")
}
internal val noItemsMatchItem: @Composable LazyItemScope.() -> Unit = {
    Text("No items match this view.")
}
