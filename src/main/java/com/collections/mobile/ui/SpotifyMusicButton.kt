/*
 * Renders a full-width Play Album button for a collection item and, when hasSeparateSpotifySong
 * allows it, a second Play Song text button. Both buttons pass a SpotifyTarget to openSpotify. The
 * target is built by spotifyTarget from the item's title, creator, custom values and location.
 * openSpotify tries the Spotify app with the target's appUri and falls back to a browser with its
 * webUrl. If neither launch works, openSpotify writes an error into the shared message state, and
 * the composable shows it in a dialog until it is dismissed.
 */
package com.collections.mobile.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.collections.mobile.data.CollectionItemDetails

@Composable
fun SpotifyMusicButton(item: CollectionItemDetails) {
    val context = LocalContext.current
    // Null means no dialog is shown; keying remember on item.id clears any pending error when a
    // different item is shown.
    val message = remember(item.id) { mutableStateOf<String?>(null) }
    // Rebuilt on every recomposition; the song target is only built inside its click handler.
    val albumTarget = spotifyTarget(
        item.title,
        item.editValues.creator,
        item.editValues.customValues,
        item.editValues.location,
        SpotifyKind.ALBUM
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Button(
            onClick = { openSpotify(context, message, albumTarget) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Play in Spotify" }
        ) {
            Text("Play Album")
        }
        if (hasSeparateSpotifySong(item.title, item.editValues.customValues, item.editValues.location)) {
            TextButton(
                onClick = {
                    val songTarget = spotifyTarget(
                        item.title,
                        item.editValues.creator,
                        item.editValues.customValues,
                        item.editValues.location,
                        SpotifyKind.SONG
                    )
                    openSpotify(context, message, songTarget)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Play Song")
            }
        }
    }
    // Both dismissing and pressing OK reset the state to null, which removes the dialog on the
    // next recomposition.
    message.value?.let {
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton(onClick = { message.value = null }) { Text("OK") } },
            title = { Text("Spotify") },
            text = { Text(it) }
        )
    }
}

// Tries the Spotify app first and falls back to the web URL.
private fun openSpotify(context: Context, message: MutableState<String?>, target: SpotifyTarget) {
    try {
        // The package restriction makes a missing Spotify app raise ActivityNotFoundException, and
        // NEW_TASK lets this start from a non-Activity context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(target.appUri))
                .setPackage("com.spotify.music")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: ActivityNotFoundException) {
        try {
            // No package is set here, so any app that handles the web URL may open it.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            message.value = "Spotify could not be opened. Install Spotify or a browser and try again."
        }
    } catch (_: Exception) {
        // Other failures from the app launch skip the browser fallback and go straight to the
        // error.
        message.value = "Spotify could not be opened. Install Spotify or a browser and try again."
    }
}
