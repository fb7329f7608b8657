package com.collections.mobile.ui

import com.collections.mobile.data.CollectionDetails
import com.collections.mobile.data.CollectionFieldDefinition
import com.collections.mobile.data.NewCollectionDefinition

/**
 * Arguments go to NewCollectionDefinition by position, so name, type, fields order matters.
 */
internal suspend fun CollectionViewModel.saveCollectionRemotely(
    name: String,
    type: String,
    fields: List<CollectionFieldDefinition>
): CollectionDetails = apiClient.createCollection(
    NewCollectionDefinition(
        name,
        type,
        fields
    )
)
