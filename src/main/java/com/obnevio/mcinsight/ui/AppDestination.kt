/*
 * Top-level app destinations, each carrying the title shown for it.
 */
package com.obnevio.mcinsight.ui

enum class AppDestination(val title: String) {
    OVERVIEW("概览"),
    ANALYSIS("分析"),
    OPPORTUNITY("机会"),
    MANAGEMENT("管理"),
    SETTINGS("设置"),
}
