/*
 * Pairs a comic's series title with its issue number for display.
 */
package com.collections.mobile.ui

internal data class ComicDisplayParts(
    val seriesTitle: String,
    val issueNumber: String,
)
