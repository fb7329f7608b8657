/*
 * Holds one search hit as an immutable data class; imageUrl defaults to an empty string when
 * omitted.
 */
package com.collections.mobile.data

data class ComicSearchResult(
    val apiUrl: String,
    val seriesTitle: String,
    val issueNumber: String,
    val descriptor: String,
    val publicationDate: String,
    val year: Int,
    val imageUrl: String = ""
)
