/*
 * Sorts collection summaries and collection statistics into one shared order through a generic
 * helper that takes accessors for type, name and id. Items group by trimmed type, then by trimmed
 * name, both ignoring case, and ties fall back to an id comparison.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionStatistics
import com.collections.mobile.data.CollectionSummary

internal fun List<CollectionSummary>.sortedForCollectionMenu(): List<CollectionSummary> =
    sortedInCollectionOrder(
        type = CollectionSummary::type,
        name = CollectionSummary::name,
        id = CollectionSummary::id,
    )

internal fun List<CollectionStatistics>.sortedForCollectionStatistics(): List<CollectionStatistics> =
    sortedInCollectionOrder(
        type = CollectionStatistics::type,
        name = CollectionStatistics::name,
        id = CollectionStatistics::collectionId,
    )

private fun <T> List<T>.sortedInCollectionOrder(
    type: (T) -> String,
    name: (T) -> String,
    id: (T) -> String,
): List<T> = sortedWith(
    Comparator { left, right ->
        val primary = String.CASE_INSENSITIVE_ORDER.compare(type(left).trim(), type(right).trim())
        if (primary != 0) return@Comparator primary

        val secondary = String.CASE_INSENSITIVE_ORDER.compare(name(left).trim(), name(right).trim())
        if (secondary != 0) return@Comparator secondary

        // Unlike the earlier keys, ids compare case-sensitively and untrimmed.
        id(left).compareTo(id(right))
    },
)
