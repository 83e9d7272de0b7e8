/*
 * Describes one work with its price held as text and its history of daily snapshots.
 */
package com.obnevio.mcinsight.data

data class WorkPerformance(
    val id: String,
    val name: String,
    val category: String,
    val price: String,
    val lastUpdated: String,
    val snapshots: List<DailySnapshot>,
    val platform: String = "pe",
    val status: String = "",
)
