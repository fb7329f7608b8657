/*
 * Listing data for one collection, including its display styling and item count.
 */
package com.collections.mobile.data

data class CollectionSummary(
    val id: String,
    val name: String,
    val type: String,
    val icon: String,
    val accentColor: String,
    val itemCount: Int,
)
