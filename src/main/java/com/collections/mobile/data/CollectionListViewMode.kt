/*
 * Two modes for the collection list view: NORMAL and QUICK.
 */
package com.collections.mobile.data

enum class CollectionListViewMode {
    NORMAL,
    QUICK
}
