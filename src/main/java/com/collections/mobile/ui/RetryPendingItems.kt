/*
 * Asks the API client to retry its pending item operations.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionApiClient

internal suspend fun retryPendingItems(client: CollectionApiClient) {
    client.retryPendingItems()
}
