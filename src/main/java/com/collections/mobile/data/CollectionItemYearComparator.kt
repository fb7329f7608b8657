/*
 * Orders collection items by their edit-value year, ascending, using plain integer comparison.
 */
package com.collections.mobile.data

private class CollectionItemYearComparator : Comparator<CollectionItemDetails> {
    override fun compare(a: CollectionItemDetails, b: CollectionItemDetails): Int = compareValues(a.editValues.year, b.editValues.year)
}
