/*
 * Holds a collection and its summaries, with functions that load an item, its episodes or image
 * bytes per key.
 */
package com.collections.mobile.data

data class CollectionShareSource(
    val collection: CollectionDetails,
    val summaries: List<CollectionItemSummary>,
    val getItem: (String) -> CollectionItemDetails,
    val getEpisodes: (String) -> List<SeriesEpisode>,
    val getImage: (String) -> ByteArray?,
)
