/*
 * Pairs each kind with a lowercase resource string and a display label.
 */
package com.collections.mobile.ui

internal enum class SpotifyKind(val resource: String, val label: String) {
    SONG("track", "Song"),
    ALBUM("album", "Album"),
}
