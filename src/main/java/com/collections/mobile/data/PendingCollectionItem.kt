/*
 * Holds a collection item that has not been saved yet, with its attempt flag and last error.
 */
package com.collections.mobile.data

data class PendingCollectionItem(
    val id: String,
    val collection: CollectionDetails,
    val item: NewCollectionItem,
    val image: PreparedImage?,
    val attempted: Boolean = false,
    val error: String? = null,
) {
    fun details(): CollectionItemDetails = CollectionItemMapping.makeDetails(
        collection,
        id,
        item,
        image?.let { "pending-image://$id" },
    )
}
