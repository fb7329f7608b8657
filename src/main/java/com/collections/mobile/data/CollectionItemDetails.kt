/*
 * Immutable value for one collection item, pairing its display text, favorite and watched flags,
 * optional image URL and field map with a separate set of editable values.
 */
package com.collections.mobile.data

data class CollectionItemDetails(
    val id: String,
    val collectionId: String,
    val collectionName: String,
    val collectionType: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val isFavorite: Boolean,
    val isWatched: Boolean,
    val imageUrl: String?,
    val fields: Map<String, String>,
    val editValues: CollectionItemEditValues
)
