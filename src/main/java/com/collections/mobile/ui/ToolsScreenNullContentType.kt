/*
 * Content-type function that ignores its item and always returns null.
 */
package com.collections.mobile.ui

internal object ToolsScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
