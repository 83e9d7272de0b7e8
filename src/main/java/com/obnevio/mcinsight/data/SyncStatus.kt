/*
 * The three outcomes a sync can report: full success, partial, or failure.
 */
package com.obnevio.mcinsight.data

enum class SyncStatus {
    SUCCESS,
    PARTIAL,
    FAILED,
}
