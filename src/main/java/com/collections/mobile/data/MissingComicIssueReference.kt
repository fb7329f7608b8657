/*
 * Pairs an issue number with an optional year that may be null.
 */
package com.collections.mobile.data

data class MissingComicIssueReference(
    val number: Int,
    val year: Int?
)
