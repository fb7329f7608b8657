package com.collections.mobile.ui

/**
 * Maps every item, including null, to a null key.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
