/*
 * Summarizes a received transfer's counts; sender profile and collection count default when
 * omitted.
 */
package com.collections.mobile.data

data class CollectionTransferReceipt(
    val name: String,
    val itemCount: Int,
    val episodeCount: Int,
    val imageCount: Int,
    val senderProfile: SharingProfile = SharingProfile(),
    val collectionCount: Int = 1,
)
