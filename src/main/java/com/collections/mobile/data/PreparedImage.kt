/*
 * Carries encoded image bytes with a file name and pixel dimensions.
 */
package com.collections.mobile.data

data class PreparedImage(
    val bytes: ByteArray,
    val fileName: String,
    val width: Int,
    val height: Int,
)
