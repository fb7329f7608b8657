/*
 * Holds an optional poster bitmap together with a flag that marks a load in progress.
 */
package com.collections.mobile.ui

import androidx.compose.ui.graphics.ImageBitmap

internal data class RemotePosterState(
    val bitmap: ImageBitmap? = null,
    val isLoading: Boolean = false,
)
