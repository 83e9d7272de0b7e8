package com.obnevio.mcinsight.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement

/** A ring filled in proportion to a 0..100 score, with the score in its middle. */
@Composable
fun ScoreRing(score: Int, modifier: Modifier = Modifier) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    val fill = MaterialTheme.colorScheme.primary
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            val stroke = Stroke(width = size.minDimension * 0.12f, cap = StrokeCap.Round)
            drawArc(track, 0f, 360f, useCenter = false, style = stroke)
            drawArc(fill, -90f, 360f * score.coerceIn(0, 100) / 100f, useCenter = false, style = stroke)
        }
        Text("$score", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }
}

/** A line through the values, scaled between their minimum and maximum, with the first and last labels. */
@Composable
fun TrendChart(values: List<Int>, labels: List<String>) {
    val line = MaterialTheme.colorScheme.primary
    Column(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(72.dp)) {
            if (values.isEmpty()) return@Canvas
            val low = values.min()
            val range = (values.max() - low).coerceAtLeast(1)
            val step = if (values.size > 1) size.width / (values.size - 1) else 0f
            fun point(index: Int) = Offset(index * step, size.height * (1f - (values[index] - low).toFloat() / range))
            val path = Path().apply {
                moveTo(point(0).x, point(0).y)
                for (index in 1 until values.size) lineTo(point(index).x, point(index).y)
            }
            drawPath(path, line, style = Stroke(width = 2.dp.toPx()))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(labels.firstOrNull().orEmpty(), style = MaterialTheme.typography.labelSmall)
            Text(labels.lastOrNull().orEmpty(), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** One of the five dimension scores: the value over its label. */
@Composable
fun ScoreValue(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", fontWeight = FontWeight.SemiBold)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}
