/*
 * Applies change to the given profile and returns what sharingProfileStore.save gives back;
 * updateSharingProfile runs it on Dispatchers.IO.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.SharingProfile

internal class UpdateSharingProfileTask(
    private val viewModel: CollectionViewModel,
    private val change: (SharingProfile) -> SharingProfile,
    private val current: SharingProfile,
) {
    suspend fun execute(): SharingProfile = viewModel.sharingProfileStore.save(change(current))
}
