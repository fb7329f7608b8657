/*
 * Carries a transfer's payload size, lowercase hex SHA-256 digest and display name.
 */
package com.collections.mobile.data

data class CollectionTransferHeader(
    val bytes: Long,
    val sha256: String,
    val name: String,
)
