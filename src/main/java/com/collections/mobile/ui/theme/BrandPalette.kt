/*
 * Translates a fixed set of ARGB color values into a replacement palette at the point where color
 * constants are built, so callers keep writing the original hex values and still receive the
 * remapped Color.
 */
package com.collections.mobile.ui.theme

import androidx.compose.ui.graphics.Color

// Remaps known palette colors to their blue-theme counterparts; any other color passes through unchanged.
internal fun brandColor(colorHex: Long): Color {
  // Matching is by exact Long equality, so a value that differs in any digit, including the alpha
  // byte, falls through to else and is returned as given.
  val normalizedColor = when (colorHex) {
    0xE62A2730 -> 0xE60B1E50
    0xF2110F15 -> 0xF20B1E50
    0xFF1C1B1F, 0xFF202638 -> 0xFF0B1E50
    0xFF2D9988 -> 0xFF007B91
    0xFF35285F -> 0xFF0B1E50
    0xFF5944D6 -> 0xFF1264A3
    0xFF5F5A69 -> 0xFF334F70
    0xFF77717F, 0xFF807D89 -> 0xFF526A82
    0xFFD7D3DE -> 0xFFD2E2EF
    0xFFDCEAF8 -> 0xFFE0F1FC
    0xFFDCEEFF -> 0xFFD6ECFC
    0xFFDDEEF4 -> 0xFFD6EDF5
    0xFFE8E6EC -> 0xFFD2E2EF
    0xFFEAE5FF -> 0xFFE0F1FC
    0xFFF2F4F5 -> 0xFFEDF5FC
    0xFFF6F5F8 -> 0xFFF1F7FC
    0xFFF9F8FB, 0xFFFAF9FC, 0xFFFBFAFC, 0xFFFCFBFD -> 0xFFF7FBFE
    0xFF5D45D8 -> 0xFF1264A3
    0xFF5468C8 -> 0xFF007B91
    0xFF9A5A9F -> 0xFF21578C
    0xFFC9785C -> 0xFF007B91
    0xFF318C86 -> 0xFF267FB9
    0xFF5C45D2 -> 0xFF1264A3
    0xFFD79539 -> 0xFF21578C
    0xFFC4517E -> 0xFF007B91
    0xFF467EC4 -> 0xFF267FB9
    0xFF8B5CAA -> 0xFF0D4F88
    0xFF538E67 -> 0xFF386C92
    0xFF6F7A8E -> 0xFF526A82
    else -> colorHex
  }
  return Color(normalizedColor)
}
