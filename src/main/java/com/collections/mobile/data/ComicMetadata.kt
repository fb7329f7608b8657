/*
 * Holds one comic issue's details as an immutable data class; every field is text except year, an
 * Int.
 */
package com.collections.mobile.data

/**
 * lastDodoId and subtitle default to empty strings, so callers may leave them out.
 */
data class ComicMetadata(
    val seriesTitle: String,
    val issueNumber: String,
    val publisher: String,
    val genre: String,
    val writer: String,
    val artist: String,
    val publicationDate: String,
    val isbn: String,
    val gcdIssueId: String,
    val lastDodoId: String = "",
    val pages: String,
    val dimensions: String,
    val language: String,
    val value: String,
    val year: Int,
    val description: String,
    val imageUrl: String,
    val subtitle: String = ""
)
