/*
 * A key function that returns null for every item, whatever it is.
 */
package com.collections.mobile.ui

private object ItemListScreenNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
