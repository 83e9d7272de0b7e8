/*
 * Holds an account's email and nickname as one immutable value.
 */
package com.obnevio.mcinsight.data

data class AccountSummary(
    val email: String,
    val nickname: String,
)
