package com.collections.mobile.ui

private class ItemListScreenKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
