/*
 * Key function that returns null for whatever item it is given.
 */
package com.collections.mobile.ui

private object ItemListDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
