/*
 * Holds projected download and revenue counts, with confidence as a free-form string.
 */
package com.obnevio.mcinsight.domain

data class Forecast(
    val next30Downloads: Int,
    val next30Revenue: Int,
    val confidence: String
)
