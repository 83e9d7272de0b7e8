/*
 * Builds the Material 3 color scheme and hands it to MaterialTheme. The theme mode is first
 * resolved to light or dark. That result then picks either the platform's wallpaper-based scheme
 * or one derived from a seed color. Seed schemes blend fixed neutral greys with the seed, so
 * surfaces get a faint tint and containers a stronger one.
 */
package com.obnevio.mcinsight.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext

/**
 * Label and color pairs; the color is the kind of value MCInsightTheme takes as seedColor.
 */
val SeedColors = listOf(
    "紫藤" to Color(0xFF4F378B),
    "青绿" to Color(0xFF00696F),
    "森林" to Color(0xFF2D6A4F),
    "朱红" to Color(0xFF9A1B29),
)

/**
 * Each lerp fraction is the seed's share. For example, primaryContainer = lerp(White, seed, 0.18f)
 * is 82% white and 18% seed, which gives a pale tint. Roles not passed here keep the
 * lightColorScheme defaults.
 */
private fun lightScheme(seed: Color) = lightColorScheme(
    primary = seed,
    onPrimary = Color.White,
    primaryContainer = lerp(Color.White, seed, 0.18f),
    onPrimaryContainer = lerp(Color.Black, seed, 0.30f),
    secondary = lerp(Color(0xFF4F5961), seed, 0.24f),
    secondaryContainer = lerp(Color.White, seed, 0.11f),
    tertiary = Color(0xFF8B5D00),
    background = lerp(Color(0xFFFAFAFA), seed, 0.035f),
    surface = lerp(Color.White, seed, 0.025f),
    surfaceVariant = lerp(Color(0xFFE8E8E8), seed, 0.09f),
    error = Color(0xFFBA1A1A),
    outlineVariant = lerp(Color(0xFFCACACA), seed, 0.12f),
    surfaceContainer = lerp(Color(0xFFF3F3F3), seed, 0.065f),
    surfaceContainerHigh = lerp(Color(0xFFECECEC), seed, 0.08f),
)

/**
 * In dark mode the seed is lightened rather than used as is. Primary moves 35% from the seed
 * toward white and onPrimaryContainer 82%, so text stays light on the darker containers, which are
 * 58% seed.
 */
private fun darkScheme(seed: Color) = darkColorScheme(
    primary = lerp(seed, Color.White, 0.35f),
    onPrimary = Color(0xFF101010),
    primaryContainer = lerp(Color(0xFF202020), seed, 0.58f),
    onPrimaryContainer = lerp(seed, Color.White, 0.82f),
    secondary = lerp(Color(0xFFBFC7CD), seed, 0.20f),
    secondaryContainer = lerp(Color(0xFF292929), seed, 0.28f),
    tertiary = Color(0xFFF2C35B),
    background = lerp(Color(0xFF121212), seed, 0.045f),
    surface = lerp(Color(0xFF1A1A1A), seed, 0.055f),
    surfaceVariant = lerp(Color(0xFF444444), seed, 0.11f),
    error = Color(0xFFFFB4AB),
    outlineVariant = lerp(Color(0xFF494949), seed, 0.14f),
    surfaceContainer = lerp(Color(0xFF222222), seed, 0.08f),
    surfaceContainerHigh = lerp(Color(0xFF2A2A2A), seed, 0.10f),
)

@Composable
fun MCInsightTheme(
    themeMode: ThemeMode,
    seedColor: Color,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    // Only SYSTEM consults the device setting; LIGHT and DARK fix the result regardless of it.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val context = LocalContext.current

    // Dynamic (wallpaper-based) colors are only available from Android 12 on
    val scheme = when {
        // Branch order matters here. The dynamic branches come first, so on API 31+ with
        // dynamicColor on, seedColor is ignored. On older devices the flag has no effect and the
        // seed schemes apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && dark ->
            dynamicDarkColorScheme(context)
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            dynamicLightColorScheme(context)
        dark -> darkScheme(seedColor)
        else -> lightScheme(seedColor)
    }

    MaterialTheme(colorScheme = scheme, content = content)
}
