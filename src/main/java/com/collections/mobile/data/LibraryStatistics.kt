/*
 * Pairs a database location with a statistics entry for each collection.
 */
package com.collections.mobile.data

data class LibraryStatistics(
    val databaseLocation: String,
    val collections: List<CollectionStatistics>
)
