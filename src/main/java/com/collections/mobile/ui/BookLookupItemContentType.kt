/*
 * Maps a list index to the caller's content type for the book at that index.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.BookSearchResult

class BookLookupItemContentType(
    private val contentType: (BookSearchResult) -> Any?,
    private val items: List<BookSearchResult>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
