/*
 * Profile values with two integer counts; income is kept as a String, not a number.
 */
package com.obnevio.mcinsight.data

data class UserProfile(
    val nickname: String,
    val level: Int,
    val onSaleItemCount: Int,
    val income: String,
)
