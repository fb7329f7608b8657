package com.collections.mobile.data

// Groups pending items by the id of their collection.
class PendingCollectionSharingGrouping(private val items: Iterable<PendingCollectionItem>) :
    Grouping<PendingCollectionItem, Any> {
    override fun sourceIterator(): Iterator<PendingCollectionItem> = items.iterator()
    /**
     * Keys by collection id, so items sharing a collection form one group.
     */
    override fun keyOf(element: PendingCollectionItem): Any = element.collection.id
}
