/*
 * Decodes picture bytes at a reduced size and re-encodes them as JPEG for three uses. Each use has
 * its own limit on the longest side: item pictures at 1600 px and quality 85, the profile picture
 * at 256 px with quality stepped down until it fits the byte limit, and cache thumbnails at 480 px
 * and quality 80. Every path goes through decode, which samples and scales, and compress, which
 * writes the JPEG bytes. Each bitmap is recycled in a finally block once its bytes exist.
 */
package com.collections.mobile.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Turns picked, downloaded or fetched pictures into JPEG bytes no larger than each use needs:
 * item pictures, the sharing profile picture (at most SharingProfile.MAX_PICTURE_BYTES) and the
 * offline cache thumbnails.
 */
object ImageProcessor {
    private const val ITEM_MAX_SIDE = 1600
    private const val PROFILE_MAX_SIDE = 256
    private const val THUMBNAIL_MAX_SIDE = 480

    // A picture the resolver cannot open gives null.
    fun prepare(context: Context, uri: Uri): PreparedImage? =
        context.contentResolver.openInputStream(uri)?.use { prepare(it.readBytes()) }

    /**
     * Throws IOException when the bytes are not a picture. The width and height returned are those
     * of the scaled bitmap, not of the source.
     */
    fun prepare(bytes: ByteArray): PreparedImage {
        val bitmap = decode(bytes, ITEM_MAX_SIDE) ?: throw IOException("The selected image could not be read.")
        try {
            return PreparedImage(compress(bitmap, 85), "image.jpg", bitmap.width, bitmap.height)
        } finally {
            bitmap.recycle()
        }
    }

    fun prepareProfilePicture(context: Context, uri: Uri): ByteArray {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("The selected picture could not be opened.")
        val bitmap = decode(bytes, PROFILE_MAX_SIDE) ?: throw IOException("The selected picture could not be read.")
        try {
            // Lower the quality until the picture fits the profile limit.
            for (quality in listOf(85, 70, 55, 40, 25)) {
                val jpeg = compress(bitmap, quality)
                if (jpeg.size <= SharingProfile.MAX_PICTURE_BYTES) return jpeg
            }
            // Reached only when even quality 25 is still larger than
            // SharingProfile.MAX_PICTURE_BYTES.
            throw IOException("The selected picture is too large.")
        } finally {
            bitmap.recycle()
        }
    }

    // Bytes that do not decode as a picture give an empty array, which callers do not cache.
    fun prepareCacheThumbnail(bytes: ByteArray): ByteArray {
        val bitmap = decode(bytes, THUMBNAIL_MAX_SIDE) ?: return ByteArray(0)
        try {
            return compress(bitmap, 80)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps the longer side at or above
     * maxSide, then scales down so the longer side is at most maxSide.
     */
    private fun decode(bytes: ByteArray, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds-only decode fills outWidth and outHeight without allocating pixels. A size of
        // zero or less means the bytes did not decode as a picture.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // For example, 4000×3000 with maxSide 1600 gives sample 2, because 4000/2 = 2000 ≥ 1600
        // and 4000/4 = 1000 < 1600. The decoded bitmap is then 2000×1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val longest = maxOf(decoded.width, decoded.height)
        // A picture already within the limit, such as 1200×900 for items, is returned unscaled.
        if (longest <= maxSide) return decoded
        // Long arithmetic keeps width × maxSide from overflowing Int. 2000×1500 scales to
        // 1600×1200. coerceAtLeast(1) keeps a thin picture from losing a side: 3000×1 would
        // otherwise get height 0.
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width.toLong() * maxSide / longest).toInt().coerceAtLeast(1),
            (decoded.height.toLong() * maxSide / longest).toInt().coerceAtLeast(1),
            true,
        )
        // createScaledBitmap can return the source itself, so the source is recycled only when a
        // new bitmap was made.
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }

    /**
     * A false return from Bitmap.compress becomes an IOException, so callers never get empty JPEG
     * bytes from a failed encode.
     */
    private fun compress(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().use { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) throw IOException("The image could not be compressed.")
            output.toByteArray()
        }
}
