/*
 * Carries one alert for a work: title, detail and a severity flag.
 */
package com.obnevio.mcinsight.domain

data class LocalAlert(val workId: String, val title: String, val detail: String, val severe: Boolean)
