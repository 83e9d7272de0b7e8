/*
 * Carries a failed sign-in's ret code beside the message text shown to users.
 */
package com.obnevio.mcinsight.network

class NeteaseLoginException(
    val code: Int,
    message: String,
) : Exception(message)
