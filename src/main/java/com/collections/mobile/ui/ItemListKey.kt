/*
 * Maps a list index to the key of the item stored there.
 */
package com.collections.mobile.ui

private class ItemListKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
