/*
 * Bundles one work's performance record with four change figures, its current metrics, a health
 * score and a stage label.
 */
package com.obnevio.mcinsight.data

data class WorkDiagnosis(
    val work: WorkPerformance,
    val downloadChange: Double,
    val buyerChange: Double,
    val revenueChange: Double,
    val activeChange: Double,
    val currentDownloads: Int,
    val currentRevenue: Int,
    val currentActive: Int,
    val currentRefundRate: Double,
    val healthScore: Int,
    val stage: String,
)
