/*
 * Renders a title field, a date field and an add button inside a lazy list item, editing
 * caller-owned state holders directly. The button passes the current work id, title and date to
 * the add callback, then clears only the title, so the date and work id carry over to the next
 * task.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * List item of the management screen with the fields and the button for adding a task.
 */
internal class AddTaskItemContent(
    private val title: MutableState<String>,
    private val date: MutableState<String>,
    private val onAddTask: (workId: String, title: String, date: String) -> Unit,
    private val workId: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered per state holder so the same handler instance is reused across recompositions
        // until a different holder is passed.
        val onValueChange = remember(title) {
            fun(value: String) {
                title.value = value
            }
        }
        OutlinedTextField(
            value = title.value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Title") }
        )
        Spacer(modifier = Modifier.height(8.dp))
        val dateOnValueChange = remember(date) {
            fun(value: String) {
                date.value = value
            }
        }
        OutlinedTextField(
            value = date.value,
            onValueChange = dateOnValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Date") }
        )
        Spacer(modifier = Modifier.height(8.dp))
        val onClick = remember(title, onAddTask, workId, date) {
            fun() {
                if (title.value.isBlank()) return
                onAddTask(workId.value, title.value, date.value)
                // Resetting the title disables the button again until a new title is typed.
                title.value = ""
            }
        }
        Button(
            onClick = onClick,
            enabled = title.value.isNotBlank() && workId.value.isNotBlank(),
            content = { Text("Add task") }
        )
    }
}
