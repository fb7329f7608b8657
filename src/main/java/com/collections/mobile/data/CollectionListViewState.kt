/*
 * Holds a list's query, filters, sort and scroll position as an immutable value.
 */
package com.collections.mobile.data

data class CollectionListViewState(
    val query: String = "",
    val sort: String = "NEWEST",
    val category: String = "",
    val favoritesOnly: Boolean = false,
    val firstVisibleIndex: Int = 0,
    val firstVisibleOffset: Int = 0,
    val genre: String = ""
) {
    /**
     * Unknown sorts become NEWEST and negative scroll values become 0, so "RATING" with index -3
     * gives NEWEST and 0.
     */
    fun normalized(): CollectionListViewState = copy(
        sort = sort.takeIf { it in setOf("AZ", "ZA", "OLDEST", "NEWEST", "YEAR") } ?: "NEWEST",
        firstVisibleIndex = firstVisibleIndex.coerceAtLeast(0),
        firstVisibleOffset = firstVisibleOffset.coerceAtLeast(0)
    )
}
