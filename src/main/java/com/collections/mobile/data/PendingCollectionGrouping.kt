package com.collections.mobile.data

// Groups pending items by the id of their collection.
class PendingCollectionGrouping(private val items: Iterable<PendingCollectionItem>) :
    Grouping<PendingCollectionItem, Any> {
    override fun sourceIterator(): Iterator<PendingCollectionItem> = items.iterator()
    /**
     * Items with the same collection id form one group, whatever their other fields.
     */
    override fun keyOf(element: PendingCollectionItem): Any = element.collection.id
}
