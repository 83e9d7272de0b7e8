/*
 * A suggested action for one work, with evidence, a priority and an integer confidence.
 */
package com.obnevio.mcinsight.data

data class InsightAction(
    val id: String,
    val workId: String,
    val workName: String,
    val title: String,
    val summary: String,
    val evidence: String,
    val priority: Priority,
    val confidence: Int,
)
