package com.collections.mobile.ui

/**
 * Maps every item, including null, to a null content type.
 */
internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
