package com.collections.mobile.ui

private object ToolsScreenNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, even for null items.
     */
    override fun invoke(item: Any?): Any? = null
}
