package com.collections.mobile.ui

/**
 * Forwards the removal directly; this class asks for no confirmation first.
 */
private class RemoveSharingProfilePictureAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.removeSharingProfilePicture()
    }
}
