/*
 * Describes one owned comic issue by its number, an optional year and an issue id.
 */
package com.collections.mobile.data

data class OwnedComicIssue(
    val number: Int,
    val year: Int?,
    val gcdIssueId: String = "",
)
