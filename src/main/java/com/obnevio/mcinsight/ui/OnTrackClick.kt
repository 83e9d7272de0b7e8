/*
 * Adapts one rank entry into a no-argument click handler that passes its itemId and name to
 * onTrack.
 */
package com.obnevio.mcinsight.ui

import com.obnevio.mcinsight.data.RankEntry

internal class OnTrackClick(
    private val onTrack: (String, String) -> Unit,
    private val rank: RankEntry,
) : () -> Unit {
    override fun invoke() {
        onTrack(rank.itemId, rank.name)
    }
}
