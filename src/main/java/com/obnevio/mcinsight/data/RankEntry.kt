/*
 * One row of a ranked list; itemId, rankChange and heat default to empty or zero.
 */
package com.obnevio.mcinsight.data

data class RankEntry(
    val listType: String,
    val rank: Int,
    val name: String,
    val itemId: String = "",
    val rankChange: Int = 0,
    val heat: Double = 0.0,
)
