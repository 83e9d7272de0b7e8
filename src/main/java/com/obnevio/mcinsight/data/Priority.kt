/*
 * Ranks attention levels, each constant carrying its own display label.
 */
package com.obnevio.mcinsight.data

enum class Priority(val label: String) {
    HIGH("优先"), MEDIUM("关注"), OPPORTUNITY("机会")
}
