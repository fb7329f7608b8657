/*
 * Holds one missing comic issue row; year and latest published issue may be absent.
 */
package com.collections.mobile.ui

data class MissingComicIssueListItem(
    val seriesTitle: String,
    val issueNumber: Int,
    val year: Int?,
    val highestPublishedIssue: Int?,
    val libraryKey: String,
    val isBought: Boolean = false,
)
