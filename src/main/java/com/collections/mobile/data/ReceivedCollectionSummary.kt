/*
 * Describes a received collection; its key joins transfer and collection ids, for example "t1/c9".
 */
package com.collections.mobile.data

data class ReceivedCollectionSummary(
    val transferId: String,
    val collection: CollectionSummary,
    val senderProfile: SharingProfile,
    val receivedUtc: String,
) {
    val key: String
        get() = "$transferId/${collection.id}"
}
