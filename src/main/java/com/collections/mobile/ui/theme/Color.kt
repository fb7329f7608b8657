/*
 * Defines the app's named color constants by passing each hex value through brandColor, so values
 * absent from its table, such as those for CollectionSurface and CollectionError, keep their given
 * color.
 */
package com.collections.mobile.ui.theme

val CollectionPurple = brandColor(0xFF5944D6)
val CollectionPurpleDark = brandColor(0xFF35285F)
val CollectionPurpleSoft = brandColor(0xFFEAE5FF)
val CollectionTeal = brandColor(0xFF2D9988)
val CollectionBackground = brandColor(0xFFF6F5F8)
val CollectionSurface = brandColor(0xFFFFFFFF)
val CollectionInk = brandColor(0xFF202638)
val CollectionMuted = brandColor(0xFF807D89)
val CollectionLine = brandColor(0xFFE8E6EC)
val CollectionError = brandColor(0xFFC74961)
val CollectionBoughtIssue = brandColor(0xFFDCEEFF)
