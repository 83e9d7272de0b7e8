/*
 * Keeps the three theme values as Compose state, so any composable that reads them redraws when
 * update changes them, and writes every change back to the private preferences file.
 */
package com.obnevio.mcinsight.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The user's theme choice (mode, index into SeedColors, dynamic colour), kept in SharedPreferences so
 * that it survives a restart.
 */
class ThemeSettings(context: Context) {
    private val prefs = context.getSharedPreferences("theme", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored mode name falls back to SYSTEM.
     */
    var mode by mutableStateOf(ThemeMode.entries.firstOrNull { it.name == prefs.getString("mode", null) } ?: ThemeMode.SYSTEM)
        private set
    /**
     * Clamped into the indices of SeedColors, so a stored 7 with four colours reads as 3.
     */
    var seedIndex by mutableStateOf(prefs.getInt("seed", 0).coerceIn(SeedColors.indices))
        private set
    var dynamicColor by mutableStateOf(prefs.getBoolean("dynamic", false))
        private set

    /**
     * Omitted arguments keep their current values, and all three values are written on every call;
     * apply() saves in the background.
     */
    fun update(mode: ThemeMode = this.mode, seedIndex: Int = this.seedIndex, dynamicColor: Boolean = this.dynamicColor) {
        this.mode = mode
        this.seedIndex = seedIndex
        this.dynamicColor = dynamicColor
        prefs.edit().putString("mode", mode.name).putInt("seed", seedIndex).putBoolean("dynamic", dynamicColor).apply()
    }
}

val LocalThemeSettings = staticCompositionLocalOf<ThemeSettings> { error("McInsightTheme provides the theme settings") }
