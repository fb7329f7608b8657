/*
 * Loads the collection summaries through the view model's API client.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionSummary

internal suspend fun fetchCollections(model: CollectionViewModel): List<CollectionSummary> = model.apiClient.getCollections()
