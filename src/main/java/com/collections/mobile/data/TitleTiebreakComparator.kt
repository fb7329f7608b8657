/*
 * Wraps a primary item comparator and, only when it reports a tie, orders the items by lowercase
 * title instead.
 */
package com.collections.mobile.data

private class TitleTiebreakComparator(
    private val primary: Comparator<CollectionItemDetails>
) : Comparator<CollectionItemDetails> {
    override fun compare(a: CollectionItemDetails, b: CollectionItemDetails): Int =
        (primary.compare(a, b).takeIf { it != 0 } ?: compareValues(a.title.lowercase(), b.title.lowercase()))
}
