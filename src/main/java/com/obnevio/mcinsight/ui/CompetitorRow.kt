/*
 * Renders one tracked competitor as a row with its name, a one-line summary of its ranking entries
 * in matches, and a delete button. The class is itself a composable lambda, so a caller can build
 * it with data and pass it as content.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnevio.mcinsight.data.RankEntry
import com.obnevio.mcinsight.data.TrackedCompetitor

internal class CompetitorRow(
    private val onRemove: (String) -> Unit,
    private val competitor: TrackedCompetitor,
    private val matches: List<RankEntry>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width the icon button leaves, keeping the
            // button at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(competitor.name, fontWeight = FontWeight.Medium)
                // Entries become "listType #rank" joined by " · ", e.g. (A, 3) and (B, 7) give "A
                // #3 · B #7"; an empty list gives "", so ifBlank shows the fallback text.
                Text(
                    matches.joinToString(" · ") { "${it.listType} #${it.rank}" }
                        .ifBlank { "当前未进入已同步榜单" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Removal reports itemId, not the display name.
            IconButton(onClick = { onRemove(competitor.itemId) }) {
                Icon(Icons.Outlined.Delete, contentDescription = "移除")
            }
        }
    }
}
