/*
 * Holds a comic barcode as base code plus optional supplement; value joins them.
 */
package com.collections.mobile.ui

internal data class ComicBarcode(
    val baseCode: String,
    val supplement: String = "",
) {
    val value: String get() = baseCode + supplement
    val isSeriesUpc: Boolean
        get() = baseCode.length == 12 || (baseCode.length == 13 && baseCode.startsWith("0"))
    val issueHint: String
        get() = if (isSeriesUpc && supplement.length == 5) {
            // Supplement "00312" gives "003", so "3"; zero or non-digits give an empty hint.
            supplement.take(3).toIntOrNull()?.takeIf { it > 0 }?.toString().orEmpty()
        } else {
            ""
        }
}
