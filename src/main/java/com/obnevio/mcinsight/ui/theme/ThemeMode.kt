/*
 * Theme mode choices, each carrying the label shown for it.
 */
package com.obnevio.mcinsight.ui.theme

enum class ThemeMode(val label: String) {
    SYSTEM("跟随系统"),
    LIGHT("浅色"),
    DARK("深色"),
}
