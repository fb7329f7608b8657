/*
 * Builds a pinch-and-pan handler that writes zoom and pan into caller-owned state.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun zoomableCoverGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>
): PointerInputEventHandler = PointerInputEventHandler {
    detectTransformGestures { _, pan, zoom, _ ->
        val nextScale = (scale.value * zoom).coerceIn(1f, 6f)
        // At scale 1 the offset resets to zero, so panning only works while zoomed; e.g. scale 2
        // times zoom 0.4 clamps to 1 and drops the pan.
        offset.value = if (nextScale <= 1f) Offset.Zero else offset.value + pan
        scale.value = nextScale
    }
}
