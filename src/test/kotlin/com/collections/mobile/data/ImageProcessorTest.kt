/*
 * Checks ImageProcessor's scaling on a 3000×2000 PNG. One path makes a bounded JPEG for upload,
 * one a smaller cache thumbnail, and one a profile picture within
 * SharingProfile.MAX_PICTURE_BYTES. Every result is decoded again so the real pixel size is
 * compared, not just the reported one.
 */
package com.collections.mobile.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's legacy graphics keep sizes and write real JPEGs, so the tests read the output back with ImageIO.
@RunWith(RobolectricTestRunner::class)
class ImageProcessorTest {
    private val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun size(jpeg: ByteArray) = ImageIO.read(jpeg.inputStream()).let { it.width to it.height }

    @Test
    fun picturesAreScaledDownToJpeg() {
        val prepared = ImageProcessor.prepare(photo)
        // The longer side is capped at 1600 with the ratio kept: 2000 × 1600 / 3000 = 1066.67,
        // truncated to 1066. The reported size matches the encoded one.
        assertEquals(1600 to 1066, prepared.width to prepared.height)
        assertEquals(1600 to 1066, size(prepared.bytes))
        // The thumbnail cap is 480: 2000 × 480 / 3000 = 320.
        assertEquals(480 to 320, size(ImageProcessor.prepareCacheThumbnail(photo)))
        val small = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // A picture already under the cap is not scaled up.
        assertEquals(300 to 200, size(ImageProcessor.prepare(small).bytes))
    }

    @Test
    fun aProfilePictureFitsTheProfileLimit() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val file = File(context.cacheDir, "me.png").apply { writeBytes(photo) }
        val picture = ImageProcessor.prepareProfilePicture(context, Uri.fromFile(file))
        // The profile picture caps the longer side at 256: 2000 × 256 / 3000 = 170.67, giving 170.
        assertEquals(256 to 170, size(picture))
        assertTrue(picture.size <= SharingProfile.MAX_PICTURE_BYTES)
        // The Uri overload of prepare reads the same file and returns the same 1600-wide upload
        // size.
        assertEquals(1600, ImageProcessor.prepare(context, Uri.fromFile(file))!!.width)
    }
}
