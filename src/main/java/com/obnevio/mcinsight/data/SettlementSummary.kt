/*
 * Holds settlement totals for a startDate-to-endDate range; every amount is a Double, and nothing
 * here derives one from another.
 */
package com.obnevio.mcinsight.data

data class SettlementSummary(
    val startDate: String,
    val endDate: String,
    val totalDiamonds: Double,
    val grossRmb: Double,
    val developerShareRmb: Double,
    val incentiveRmb: Double,
    val preTaxRmb: Double,
    val estimatedTaxRmb: Double,
    val estimatedNetRmb: Double,
    val completeThrough: String,
)
