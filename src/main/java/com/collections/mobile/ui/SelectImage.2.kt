package com.collections.mobile.ui

import android.net.Uri

/**
 * Only the Uri is handed over, and no image data is read here.
 */
private fun selectImage(
    viewModel: CollectionViewModel,
    uri: Uri
) {
    viewModel.selectImage(uri)
}
