package com.collections.mobile.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.collections.mobile.data.SharingProfile
import java.util.Base64

/** The profile picture in a circle, or the name's first letter when there is no picture. */
@Composable
internal fun SharingProfileAvatar(profile: SharingProfile) {
    val picture = remember(profile.pictureBase64) {
        profile.pictureBase64?.let { encoded ->
            runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
        }
    }
    Surface(Modifier.size(44.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
        if (picture != null) {
            Image(picture, "Profile picture", contentScale = ContentScale.Crop)
        } else {
            Box(contentAlignment = Alignment.Center) {
                Text(profile.name.take(1).uppercase().ifEmpty { "?" }, color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    }
}
