/*
 * One task tied to a workId, with a dueDate string and a done flag.
 */
package com.obnevio.mcinsight.data

data class UpdateTask(
    val id: String,
    val workId: String,
    val title: String,
    val dueDate: String,
    val done: Boolean,
)
