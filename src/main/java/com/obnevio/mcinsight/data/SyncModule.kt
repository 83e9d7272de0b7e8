/*
 * Records one module's sync result: its status, detail text and syncedAt timestamp.
 */
package com.obnevio.mcinsight.data

data class SyncModule(
    val name: String,
    val status: SyncStatus,
    val detail: String,
    val syncedAt: Long,
)
