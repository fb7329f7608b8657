package com.collections.mobile.data

data class BookSearchResult(
    val key: String,
    val source: String = "Open Library",
    val sourceUrl: String = "",
    val title: String,
    val author: String,
    val year: Int,
    val coverId: Int,
    val editionCount: Int,
    val publisher: String,
    val isbn: String,
    val pages: Int,
    val subjects: String,
    val language: String,
    val description: String = "",
    val coverUrl: String = ""
) {
    // Falls back to the Open Library cover service when no explicit cover URL is set.
    val imageUrl: String
        get() = coverUrl.ifBlank {
            // A cover id of zero or below gives an empty URL, so callers must handle a blank
            // image.
            if (coverId > 0) "https://covers.openlibrary.org/b/id/$coverId-M.jpg?default=false" else ""
        }
}
