/*
 * Shows collection statistics in a tools list by delegating to the statistics card.
 */
package com.collections.mobile.ui

import androidx.compose.runtime.Composable

import com.collections.mobile.data.CollectionStatistics

@Composable
internal fun ToolsStatisticsItem(statistics: CollectionStatistics) {
    CollectionStatisticsCard(statistics = statistics)
}
