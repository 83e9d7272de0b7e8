/*
 * Pairs an itemId with a name; data-class equality compares both fields.
 */
package com.obnevio.mcinsight.data

data class TrackedCompetitor(
    val itemId: String,
    val name: String,
)
