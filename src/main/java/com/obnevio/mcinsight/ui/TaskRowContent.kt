/*
 * Renders one update task as a full-width row holding a checkbox, the task title and a smaller
 * line naming the related work and due date. Tapping the row or the checkbox sends only the task
 * id to the same callback, so the caller owns the done state.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnevio.mcinsight.data.UpdateTask
import com.obnevio.mcinsight.data.WorkPerformance

internal class TaskRowContent(
    private val task: UpdateTask,
    private val work: WorkPerformance?,
    private val onToggleTask: (String) -> Unit,
) {
    @Composable
    fun Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggleTask(task.id) }
                .padding(10.dp),
        ) {
            Checkbox(
                checked = task.done,
                onCheckedChange = { onToggleTask(task.id) },
            )
            Column {
                Text(task.title, fontWeight = FontWeight.Medium)
                // When work is null, a fixed placeholder label replaces the name, so the due date
                // still shows.
                Text(
                    "${work?.name ?: "未知作品"} · ${task.dueDate}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
