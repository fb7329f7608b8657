/*
 * Downloads bytes from the URL with the supplied function and hands them to
 * ImageProcessor.prepare.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.ImageProcessor
import com.collections.mobile.data.PreparedImage

internal suspend fun prepareRemoteImage(
    downloader: (String) -> ByteArray,
    url: String
): PreparedImage =
    ImageProcessor.prepare(downloader(url))
