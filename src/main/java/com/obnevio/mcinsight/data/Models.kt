package com.obnevio.mcinsight.data

import kotlin.math.roundToInt

/** Percent change from a baseline; a zero baseline yields 100 for any nonzero current value. */
fun percentChange(current: Int, previous: Int): Double =
    if (previous == 0) (if (current == 0) 0.0 else 100.0) else (current - previous) * 100.0 / previous

fun Double.asSignedPercent(): String {
    // Rounds to one decimal, so 12.34 gives "+12.3%", and -0.04 rounds to 0.0 and prints "0.0%"
    // with no sign.
    val rounded = (this * 10).roundToInt() / 10.0
    val prefix = if (rounded > 0) "+" else ""
    return "$prefix${rounded}%"
}
