/*
 * Plain data holder for a book's descriptive details, including where they came from, with the
 * source defaulting to Open Library.
 */
package com.collections.mobile.data

data class BookMetadata(
    val key: String,
    val source: String = "Open Library",
    val sourceUrl: String = "",
    val title: String,
    val author: String,
    val year: Int,
    val description: String,
    val subjects: String,
    val publisher: String,
    val isbn: String,
    val pages: Int,
    val language: String,
    val imageUrl: String
)
