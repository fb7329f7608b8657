/*
 * Draws a full-screen splash with an optional image, three centered lines of branding text and an
 * indeterminate progress bar. The content is inset from the system bars and padded, then stacked
 * in a horizontally centered column that scrolls, so tall content on small or landscape screens
 * can still be reached instead of clipped. The image height is capped at a fraction of the height
 * left inside those insets, which leaves room for the text and bar below.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Passing null for bitmap shows only the text and progress bar, with no space reserved for the
 * image.
 */
@Composable
fun BrandSplash(
    bitmap: ImageBitmap?,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // BoxWithConstraints reports maxHeight after the safe-drawing insets and 24 dp padding are
        // removed, so the image cap is based on the usable area rather than the whole screen.
        BoxWithConstraints(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(24.dp),
        ) {
            // For example, with 800 dp of usable height the image can be at most 360 dp tall; the
            // width limits on the image still apply on top of this.
            val imageHeight = maxHeight * 0.45f
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                if (bitmap != null) {
                    // ContentScale.Fit keeps the aspect ratio within both limits: no wider than
                    // 640 dp, filling narrower screens, and no taller than imageHeight.
                    Image(
                        bitmap = bitmap,
                        contentDescription = "Maple Forge robot",
                        modifier = Modifier
                            .sizeIn(maxWidth = 640.dp)
                            .fillMaxWidth()
                            .heightIn(max = imageHeight),
                        contentScale = ContentScale.Fit,
                    )
                }
                // The three text lines step down in emphasis: a title, a bold headline in the
                // primary color, then a tagline in the secondary color whose bottom padding sets
                // the gap above the progress bar.
                Text(
                    text = "Maple Forge Works",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "CollectHive",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Text(
                    text = "Maple Forge Style",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.padding(top = 4.dp, bottom = 20.dp),
                )
                // No progress value is given, so the bar animates indeterminately;
                // wrapContentWidth lets the 240 dp cap shrink it inside the half-width slot.
                LinearProgressIndicator(modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .wrapContentWidth()
                    .sizeIn(maxWidth = 240.dp))
            }
        }
    }
}
