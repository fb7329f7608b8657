package com.collections.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.ui.theme.brandColor

/**
 * HOME: the own collections with their icon, accent colour, type and count; add, receive and notes.
 */
@Composable
internal fun HomeScreen(state: CollectionUiState, padding: PaddingValues, model: CollectionViewModel) {
    val transfer = rememberNearbyTransferAction(model)
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("My collection", fontSize = state.appearance.titleSize.sp, fontWeight = FontWeight.Bold)
            when (state.connectionStatus) {
                ServiceConnectionStatus.CONNECTING -> Text("Connecting…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                ServiceConnectionStatus.OFFLINE -> Text("Offline", color = MaterialTheme.colorScheme.error)
                ServiceConnectionStatus.CONNECTED -> Unit
            }
            state.cacheSyncProgress?.let { Text("Updating offline copy ${it.completed}/${it.total}") }
            if (state.pendingItemCount > 0) {
                // Items saved while offline wait here until they are uploaded.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (state.isSyncingPendingItems) "Uploading ${state.pendingItemCount} pending items…"
                        else "${state.pendingItemCount} items waiting to upload",
                        Modifier.weight(1f),
                    )
                    TextButton(onClick = RetryPendingSyncAction(model), enabled = !state.isSyncingPendingItems, content = retryButtonLabel)
                }
            }
        }
        if (state.isLoading) item(content = linearProgressItem)
        state.error?.let { message ->
            item {
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::retry, content = retryButtonLabel)
            }
        }
        items(state.collections, key = { it.id }) { collection ->
            CollectionEntry(collection) { selectCollection(model, collection) }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = model::startAddCollection, modifier = Modifier.fillMaxWidth()) { Text("Add collection") }
                OutlinedButton(
                    onClick = { transfer(null, null) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.nearbyTransfer.isActive && !state.profileBusy,
                    content = receiveCollectionLabel,
                )
                OutlinedButton(onClick = model::openMyNotes, modifier = Modifier.fillMaxWidth(), content = addNotesLabel)
            }
        }
    }
}

@Composable
private fun CollectionEntry(collection: CollectionSummary, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(collection.icon, color = brandColor(accentColorValue(collection.accentColor)), fontSize = 28.sp)
            Column(Modifier.weight(1f)) {
                Text(collection.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("${collection.type} · ${collection.itemCount} items", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
