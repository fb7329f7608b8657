/*
 * Adapts a per-item content-type function to an index-based one via items[index].
 */
package com.collections.mobile.ui

internal class ToolsScreenItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
