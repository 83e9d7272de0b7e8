/*
 * Renders the body of an analysis card for one WorkPerformance inside a column with 14dp padding
 * and 9dp gaps between rows. A header row shows the work's name, its total score as text and a
 * ScoreRing. Below it, TrendChart plots the given values, and a bottom row lists five sub-scores.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obnevio.mcinsight.data.DailySnapshot
import com.obnevio.mcinsight.data.WorkPerformance
import com.obnevio.mcinsight.domain.BusinessEngine

@Composable
fun ColumnScope.AnalysisHubCardContent(
    work: WorkPerformance,
    values: List<Int>,
    valid: List<DailySnapshot>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // The score is computed once per composition and reused by the header text, the ring and
        // the five-value row, so all three show the same result.
        val score = BusinessEngine.score(work)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name column all width left over, which keeps the 52dp ring
            // pinned at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(work.name, fontWeight = FontWeight.SemiBold)
                Text(
                    "五维经营分 ${score.total}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            ScoreRing(
                score = score.total,
                modifier = Modifier.size(52.dp)
            )
        }
        // Chart labels use the last five characters of each day string
        TrendChart(
            values = values,
            labels = valid.map { it.day.takeLast(5) }
        )
        // SpaceBetween puts the first and last sub-scores at the edges and spaces the rest evenly,
        // in the order of the growth, activity, conversion, quality and revenue fields.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            ScoreValue("增长", score.growth)
            ScoreValue("活跃", score.activity)
            ScoreValue("转化", score.conversion)
            ScoreValue("质量", score.quality)
            ScoreValue("收益", score.revenue)
        }
    }
}
