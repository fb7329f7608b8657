/*
 * Callback handing a picture Uri unchanged to the view model's selectSharingProfilePicture.
 */
package com.collections.mobile.ui

import android.net.Uri

internal class SelectSharingProfilePictureAction(
    private val viewModel: CollectionViewModel
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        viewModel.selectSharingProfilePicture(uri)
    }
}
