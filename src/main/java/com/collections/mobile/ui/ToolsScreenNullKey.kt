package com.collections.mobile.ui

internal object ToolsScreenNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, even for null items.
     */
    override fun invoke(item: Any?): Any? = null
}
