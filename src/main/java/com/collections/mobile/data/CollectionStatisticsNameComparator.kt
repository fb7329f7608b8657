/*
 * Orders statistics entries by name while ignoring case, by comparing lowercase copies of both
 * names.
 */
package com.collections.mobile.data

private class CollectionStatisticsNameComparator : Comparator<CollectionStatistics> {
    override fun compare(a: CollectionStatistics, b: CollectionStatistics): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
