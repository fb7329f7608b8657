/*
 * Adapts a per-item key function into an index lookup over items.
 */
package com.collections.mobile.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
