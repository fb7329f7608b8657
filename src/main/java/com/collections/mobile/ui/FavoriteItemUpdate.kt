/*
 * Changes an item's favorite flag by fetching the stored item, rebuilding an edit payload from its
 * current values with only the flag replaced, and sending that as an update.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.NewCollectionItem

internal fun updateFavoriteItem(
    model: CollectionViewModel,
    collection: CollectionSummary,
    itemSummary: CollectionItemSummary,
    favorite: Boolean,
): CollectionItemDetails {
    // Fetches the full item so every other field can be resent unchanged.
    val item = model.apiClient.getItem(collection.id, itemSummary.id)
    // Numeric fields are sent as text, and values of zero or less become an empty string, so year
    // 0 is sent as "" and year 1999 as "1999".
    val updated = NewCollectionItem(
        title = item.title,
        itemCategory = item.editValues.itemCategory,
        creator = item.editValues.creator,
        year = item.editValues.year.takeIf { it > 0 }?.toString().orEmpty(),
        genre = item.editValues.genre,
        actors = item.editValues.actors,
        imdbId = item.editValues.imdbId,
        runtimeMinutes = item.editValues.runtimeMinutes.takeIf { it > 0 }?.toString().orEmpty(),
        rating = item.editValues.rating.takeIf { it > 0.0 }?.toString().orEmpty(),
        seasons = item.editValues.seasons.takeIf { it > 0 }?.toString().orEmpty(),
        totalEpisodes = item.editValues.totalEpisodes.takeIf { it > 0 }?.toString().orEmpty(),
        network = item.editValues.network,
        addedDate = item.editValues.addedDate,
        location = item.editValues.location,
        description = item.description,
        notes = item.editValues.notes,
        isFavorite = favorite,
        isWatched = item.isWatched,
        customValues = item.editValues.customValues,
    )
    // Returns the details the client gives back for the updated item.
    return model.apiClient.updateItem(collection.id, itemSummary.id, updated, null)
}
