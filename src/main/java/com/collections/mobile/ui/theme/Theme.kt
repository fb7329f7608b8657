/*
 * Wraps app content in a Material 3 theme built from the user's appearance settings. The font
 * choice is mapped to a platform font family and applied to every Material text style, while body
 * size is applied by scaling the density's fontScale. Density is overridden first so MaterialTheme
 * and all content below it see the scaled fontScale, and the ambient text style is set last so it
 * replaces the one MaterialTheme supplies. Colors come from one fixed scheme regardless of the
 * settings.
 */
package com.collections.mobile.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

import com.collections.mobile.data.AndroidFontChoice
import com.collections.mobile.data.AppearanceSettings

private val CollectionColorScheme = lightColorScheme(
    primary = CollectionPurple,
    onPrimary = Color.White,
    primaryContainer = CollectionPurpleSoft,
    onPrimaryContainer = CollectionPurpleDark,
    secondary = CollectionTeal,
    error = CollectionError,
    background = CollectionBackground,
    onBackground = CollectionInk,
    surface = CollectionSurface,
    onSurface = CollectionInk,
    surfaceVariant = brandColor(0xFFFBFAFC),
    onSurfaceVariant = CollectionMuted,
    outline = CollectionLine,
)

/**
 * Every color here is a literal, and several, such as primary and background, equal outputs of
 * brandColor's table, so these roles match the remapped constants; error reuses CollectionError.
 */
private val VelneRiaColorScheme = lightColorScheme(
    primary = Color(0xFF1264A3),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0F1FC),
    onPrimaryContainer = Color(0xFF0B1E50),
    secondary = Color(0xFF007B91),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6F6FC),
    onSecondaryContainer = Color(0xFF073C50),
    tertiary = Color(0xFF21578C),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD9EBFF),
    onTertiaryContainer = Color(0xFF0B1E50),
    error = CollectionError,
    errorContainer = Color(0xFFFFDAD6),
    onError = Color.White,
    onErrorContainer = Color(0xFF410002),
    background = Color(0xFFF1F7FC),
    onBackground = Color(0xFF0B1E50),
    surface = Color.White,
    onSurface = Color(0xFF0B1E50),
    surfaceVariant = Color(0xFFEDF5FC),
    onSurfaceVariant = Color(0xFF526A82),
    surfaceTint = Color(0xFF1264A3),
    outline = Color(0xFF526A82),
    outlineVariant = Color(0xFFD2E2EF),
    scrim = Color(0xFF0B1E50),
    inverseSurface = Color(0xFF0B1E50),
    inverseOnSurface = Color(0xFFF1F7FC),
    inversePrimary = Color(0xFF91CDFA),
    surfaceBright = Color.White,
    surfaceContainer = Color(0xFFF1F7FC),
    surfaceContainerHigh = Color(0xFFE7F1F9),
    surfaceContainerHighest = Color(0xFFDCEBF6),
    surfaceContainerLow = Color(0xFFF7FBFE),
    surfaceContainerLowest = Color.White,
    surfaceDim = Color(0xFFD2E2EF),
)

@Composable
fun CollectionsTheme(
    appearance: AppearanceSettings,
    content: @Composable () -> Unit,
) {
    val baseTypography = Typography()
    // The when has no else branch, so it compiles only while it covers every AndroidFontChoice
    // value, and adding a new choice requires a branch here.
    val fontFamily = when (appearance.font) {
        AndroidFontChoice.SYSTEM_SANS -> FontFamily.SansSerif
        AndroidFontChoice.SERIF -> FontFamily.Serif
        AndroidFontChoice.MONOSPACE -> FontFamily.Monospace
        AndroidFontChoice.CURSIVE -> FontFamily.Cursive
    }
    // Only fontFamily changes; sizes, weights and line heights keep Material defaults, and body
    // size is handled through density below instead.
    val typography = baseTypography.copy(
        displayLarge = baseTypography.displayLarge.copy(fontFamily = fontFamily),
        displayMedium = baseTypography.displayMedium.copy(fontFamily = fontFamily),
        displaySmall = baseTypography.displaySmall.copy(fontFamily = fontFamily),
        headlineLarge = baseTypography.headlineLarge.copy(fontFamily = fontFamily),
        headlineMedium = baseTypography.headlineMedium.copy(fontFamily = fontFamily),
        headlineSmall = baseTypography.headlineSmall.copy(fontFamily = fontFamily),
        titleLarge = baseTypography.titleLarge.copy(fontFamily = fontFamily),
        titleMedium = baseTypography.titleMedium.copy(fontFamily = fontFamily),
        titleSmall = baseTypography.titleSmall.copy(fontFamily = fontFamily),
        bodyLarge = baseTypography.bodyLarge.copy(fontFamily = fontFamily),
        bodyMedium = baseTypography.bodyMedium.copy(fontFamily = fontFamily),
        bodySmall = baseTypography.bodySmall.copy(fontFamily = fontFamily),
        labelLarge = baseTypography.labelLarge.copy(fontFamily = fontFamily),
        labelMedium = baseTypography.labelMedium.copy(fontFamily = fontFamily),
        labelSmall = baseTypography.labelSmall.copy(fontFamily = fontFamily),
    )
    // Read before the override so the font scale already in effect is kept and multiplied, not
    // replaced.
    val baseDensity = LocalDensity.current

    CompositionLocalProvider(
        LocalDensity provides Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * (appearance.bodySize / 14f),
        ),
    ) {
        // Placed inside the density provider so all themed text measures with the scaled
        // fontScale.
        MaterialTheme(
            colorScheme = VelneRiaColorScheme,
            typography = typography,
        ) {
            // Content gets a text style that sets only the font family, so text without an
            // explicit style uses the chosen family and leaves other attributes unspecified.
            CompositionLocalProvider(LocalTextStyle provides TextStyle(fontFamily = fontFamily), content = content)
        }
    }
}
