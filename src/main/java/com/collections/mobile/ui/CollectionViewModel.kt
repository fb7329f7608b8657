package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import java.util.Locale

/**
 * Returns the item adjacent to [currentItemId] within the ordered row ids.
 * Negative direction yields the previous item; positive yields the next one. Returns null
 * when there is no neighbour in that direction or the item is not part of the row.
 */
fun adjacentItemId(itemIds: List<String>, currentItemId: String, direction: Int): String? {
    // A zero direction yields null rather than the current item.
    if (direction == 0) return null
    val index = itemIds.indexOf(currentItemId)
    if (index < 0) return null
    // Only the sign counts, so a direction of 3 still moves one step; getOrNull gives null at
    // either end.
    return itemIds.getOrNull(index + direction.sign)
}

internal fun isSeriesCollectionType(value: String): Boolean {
    // Any value containing "series", such as "miniseries", matches; the TV forms must match
    // exactly.
    val normalized = value.trim().lowercase(Locale.ROOT)
    return normalized == "series" ||
        normalized == "tv" ||
        normalized == "tv show" ||
        normalized == "tv shows" ||
        normalized.contains("series")
}

private fun summaryTitle(item: CollectionItemDetails): String {
    if (!item.collectionType.equals(other = "Comics", ignoreCase = true)) return item.title
    val issueNumber = item.editValues.customValues.entries
        .firstOrNull { (name) -> name.equals(other = "Issue number", ignoreCase = true) }
        ?.value
        .orEmpty()
        .trim()
    if (issueNumber.isBlank()) return item.title

    val baseTitle = item.title.trimEnd()
    return when {
        // "Batman #12" with issue "12" becomes "Batman 12"; "Batman 12" stays as is; "Batman"
        // becomes "Batman 12".
        baseTitle.endsWith("#$issueNumber", ignoreCase = true) ->
            "${baseTitle.dropLast(issueNumber.length + 1).trimEnd()} $issueNumber"
        baseTitle.endsWith(" $issueNumber", ignoreCase = true) -> baseTitle
        else -> "$baseTitle $issueNumber"
    }
}

internal fun itemSummary(item: CollectionItemDetails): CollectionItemSummary = CollectionItemSummary(
    id = item.id,
    title = summaryTitle(item),
    subtitle = item.subtitle,
    year = item.editValues.year?.takeIf { year -> year > 0 },
    addedDate = item.editValues.addedDate,
    rating = item.editValues.rating,
    isFavorite = item.isFavorite,
    isWatched = item.isWatched,
    itemCategory = item.editValues.itemCategory,
    imageUrl = item.imageUrl,
    seriesTitle = if (item.collectionType.equals(other = "Comics", ignoreCase = true)) item.title else "",
    issueNumber = item.editValues.customValues.entries
        .firstOrNull { (name) -> name.equals(other = "Issue number", ignoreCase = true) }
        ?.value.orEmpty(),
    galacticomicsIssueId = item.editValues.customValues.entries
        .firstOrNull { (name) -> name.equals(other = "GCD issue ID", ignoreCase = true) }
        ?.value.orEmpty(),
)

private val Int.sign: Int
    get() = when {
        this < 0 -> -1
        this > 0 -> 1
        else -> 0
    }
