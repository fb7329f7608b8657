/*
 * Holds a title with its Spotify app URI and web URL.
 */
package com.collections.mobile.ui

data class SpotifyTarget(val title: String, val appUri: String, val webUrl: String)
