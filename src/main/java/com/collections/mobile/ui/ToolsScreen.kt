package com.collections.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.collections.mobile.data.CollectionStatistics
import com.collections.mobile.data.StorageMode

/** TOOLS: statistics per collection, sending and receiving, and the local backup. */
@Composable
internal fun ToolsScreen(state: CollectionUiState, padding: PaddingValues, model: CollectionViewModel) {
    val transfer = rememberNearbyTransferAction(model)
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { ExportLocalBackup(model)(it) }
    }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { ImportLocalBackup(model)(it) }
    }
    val statistics = state.statistics?.collections.orEmpty().sortedForCollectionStatistics()
    val backupIdle = state.storageMode == StorageMode.LOCAL && state.backupProgress?.isRunning != true &&
        state.shareProgress?.isRunning != true && !state.nearbyTransfer.isActive
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Statistics", style = MaterialTheme.typography.titleLarge) }
        if (state.statisticsLoading) item(content = linearProgressItem)
        state.statistics?.let { item { Text(it.databaseLocation, style = MaterialTheme.typography.bodySmall) } }
        items(
            statistics.size,
            key = ToolsScreenItemKey({ (it as CollectionStatistics).collectionId }, statistics),
            contentType = ToolsScreenItemContentType(ToolsScreenNullContentType, statistics),
        ) { index -> ToolsStatisticsItem(statistics[index]) }
        item { CollectionSharingTools(state, onShare = { transfer("*", null) }, onReceive = { transfer(null, null) }) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Backup", style = MaterialTheme.typography.titleMedium)
                Button({ export.launch("collections-backup.zip") }, Modifier.fillMaxWidth(), enabled = backupIdle) {
                    Text("Export backup")
                }
                OutlinedButton({ import.launch(arrayOf("application/zip", "application/octet-stream")) }, Modifier.fillMaxWidth(), enabled = backupIdle) {
                    Text("Import backup")
                }
                state.backupProgress?.let { progress ->
                    LinearProgressIndicator(progress = { progress.percent / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("${progress.percent}% · ${progress.message}")
                }
                // A failed backup or statistics load leaves its reason here.
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

@Composable
internal fun CollectionStatisticsCard(statistics: CollectionStatistics) {
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(14.dp),
        MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${statistics.name} · ${statistics.type}", fontWeight = FontWeight.SemiBold)
            Text("${statistics.totalItems} items · ${statistics.watchedCount} watched")
            if (statistics.totalMinutes > 0) Text("${statistics.totalMinutes} minutes, ${statistics.watchedMinutes} watched")
            if (statistics.totalPages > 0) Text("${statistics.totalPages} pages")
            statistics.oldestItemTitle?.let { title ->
                Text("Oldest: $title" + (statistics.oldestItemYear?.let { " ($it)" } ?: ""))
            }
        }
    }
}
