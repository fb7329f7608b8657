/*
 * Holds one search result's fields as text, even year and price; as a data class, equality
 * compares every property, including offerPrices.
 */
package com.collections.mobile.ui

data class LastDodoSearchResult(
    val detailUrl: String,
    val catalogueUrl: String,
    val displayTitle: String,
    val collectionTitle: String,
    val issueNumber: String,
    val year: String,
    val imageUrl: String,
    val offerDetails: String,
    val price: String,
    /** Treść oferty → cena. */
    val offerPrices: Map<String, String> = emptyMap()
)
