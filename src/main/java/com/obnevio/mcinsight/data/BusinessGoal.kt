/*
 * Pairs a metric name with an integer target and a deadline string.
 */
package com.obnevio.mcinsight.data

data class BusinessGoal(
    val metric: String,
    val target: Int,
    val deadline: String,
)
