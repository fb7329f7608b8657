/*
 * Wraps the view model's removeSharingProfilePicture call as a no-argument callback, returning
 * nothing.
 */
package com.collections.mobile.ui

internal class RemoveSharingProfilePictureAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.removeSharingProfilePicture()
    }
}
