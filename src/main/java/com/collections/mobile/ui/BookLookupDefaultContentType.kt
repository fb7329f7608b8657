package com.collections.mobile.ui

// Default content type for lazy list items: none.
object BookLookupDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
