/*
 * Holds one collection item's display fields as an immutable value; category, comic series, issue,
 * issue id and genre default to empty strings.
 */
package com.collections.mobile.data

data class CollectionItemSummary(
    val id: String,
    val title: String,
    val subtitle: String,
    val year: Int?,
    val addedDate: String,
    val rating: Double,
    val isFavorite: Boolean,
    val isWatched: Boolean,
    val itemCategory: String = "",
    val imageUrl: String?,
    val comicSeriesTitle: String = "",
    val issueNumber: String = "",
    val gcdIssueId: String = "",
    val genre: String = ""
)
