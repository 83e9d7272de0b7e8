package com.obnevio.mcinsight.network

import org.json.JSONObject

/**
 * Numeric strings are parsed, then truncated, so "3.9" gives 3; a missing or unparseable value
 * gives 0.
 */
internal fun JSONObject.intValue(key: String): Int = when (val value = opt(key)) {
    is Number -> value.toInt()
    else -> value?.toString()?.toDoubleOrNull()?.toInt() ?: 0
}

internal fun JSONObject.doubleValue(key: String): Double = when (val value = opt(key)) {
    is Number -> value.toDouble()
    else -> value?.toString()?.toDoubleOrNull() ?: 0.0
}
