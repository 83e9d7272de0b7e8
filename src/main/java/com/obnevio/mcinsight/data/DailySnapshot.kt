/*
 * One day's metrics; available defaults to true when not given.
 */
package com.obnevio.mcinsight.data

data class DailySnapshot(
    val day: String,
    val downloads: Int,
    val buyers: Int,
    val revenue: Int,
    val activeUsers: Int,
    val refundRate: Double,
    val available: Boolean = true,
)
