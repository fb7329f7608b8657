/*
 * Per-collection totals: items, minutes, pages, watched count and minutes, plus the oldest item's
 * title and year.
 */
package com.collections.mobile.data

data class CollectionStatistics(
    val collectionId: String,
    val name: String,
    val type: String,
    val totalItems: Int,
    val totalMinutes: Long,
    val totalPages: Long,
    val watchedCount: Int,
    val watchedMinutes: Long,
    val oldestItemTitle: String?,
    val oldestItemYear: Int?,
)
