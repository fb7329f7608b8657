/*
 * Names one collection to share, optionally limited to some item ids.
 */
package com.collections.mobile.data

data class CollectionShareRequest(
    val collectionId: String,
    val itemIds: Set<String>? = null,
)
