package com.collections.mobile.ui

private class ItemListScreenContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any = contentType(items[p1])
}
