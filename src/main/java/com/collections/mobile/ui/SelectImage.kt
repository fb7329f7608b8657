package com.collections.mobile.ui

import android.net.Uri
import com.collections.mobile.data.ImageProcessor
import com.collections.mobile.data.PreparedImage

/**
 * Uses the application context, so no activity is held; a null result must be handled.
 */
internal suspend fun CollectionViewModel.prepareSelectedImage(uri: Uri): PreparedImage? =
    ImageProcessor.prepare(getApplication(), uri)
