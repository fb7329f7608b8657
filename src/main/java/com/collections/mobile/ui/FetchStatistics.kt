/*
 * Retrieves library statistics by delegating straight to the view model's API client.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.LibraryStatistics

internal suspend fun CollectionViewModel.fetchStatistics(): LibraryStatistics =
    apiClient.getStatistics()
