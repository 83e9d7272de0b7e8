/*
 * Pairs a labelled display value with its percentage change.
 */
package com.obnevio.mcinsight.data

data class PortfolioMetric(
    val label: String,
    val value: String,
    val changePercent: Double
)
