/*
 * Adapts a store into a function that fetches image bytes through getImage.
 */
package com.collections.mobile.data

private class LocalCollectionStoreImageGetter(
    private val store: LocalCollectionStore
) : (String) -> ByteArray? {
    override fun invoke(key: String): ByteArray? = store.getImage(key)
}
