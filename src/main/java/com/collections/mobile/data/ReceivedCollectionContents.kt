/*
 * Bundles a received collection's summary, definition and item details, with episode lists keyed
 * by string.
 */
package com.collections.mobile.data

data class ReceivedCollectionContents(
    val summary: ReceivedCollectionSummary,
    val definition: CollectionDetails,
    val items: List<CollectionItemDetails>,
    val episodes: Map<String, List<SeriesEpisode>>,
)
