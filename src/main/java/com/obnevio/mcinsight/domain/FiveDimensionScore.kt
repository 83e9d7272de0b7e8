/*
 * Holds five integer dimension scores and derives one combined score as their rounded mean.
 */
package com.obnevio.mcinsight.domain

import kotlin.math.roundToInt

data class FiveDimensionScore(
    val growth: Int,
    val activity: Int,
    val conversion: Int,
    val quality: Int,
    val revenue: Int
) {
    /**
     * Recomputed on each read; e.g. 80, 70, 65, 90 and 72 average 75.4, which rounds to 75.
     */
    val total: Int get() = listOf(growth, activity, conversion, quality, revenue).average().roundToInt()
}
