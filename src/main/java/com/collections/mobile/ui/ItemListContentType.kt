/*
 * Maps a list index to the content type of the item stored there.
 */
package com.collections.mobile.ui

private class ItemListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
