/*
 * Builds a goal-entry form inside a lazy list item, with three outlined text fields for metric,
 * target and deadline, then an add button. Each field reads and writes a caller-owned
 * MutableState, so the text survives recomposition and the caller can also read or reset it. The
 * button passes the metric text, the parsed target and the deadline text to onAddGoal, then clears
 * only the target.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class GoalFormItem(
    private val goalMetric: MutableState<String>,
    private val target: MutableState<String>,
    private val date: MutableState<String>,
    private val onAddGoal: (String, Int, String) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Forwarding the scope lets Content run as a LazyItemScope extension, so a caller can
        // write GoalFormItem(...)(this) inside an item block.
        item.Content()
    }

    @Composable
    private fun LazyItemScope.Content() {
        OutlinedTextField(
            value = goalMetric.value,
            onValueChange = { goalMetric.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { GoalMetricLabel() }
        )
        Spacer(Modifier.height(8.dp))
        // The number keyboard is only an input hint, so the filter does the enforcing: pasting
        // "1,200" stores "1200".
        OutlinedTextField(
            value = target.value,
            onValueChange = {
                // Only digits are kept for the target value
                target.value = it.filter { ch ->
                    ch.isDigit()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { GoalTargetLabel() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = date.value,
            onValueChange = { date.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { GoalDeadlineLabel() }
        )
        Spacer(Modifier.height(8.dp))
        // The enabled check repeats the onClick check, so the button is disabled when the target
        // is empty or too large for Int (for example 3000000000). Metric and date are not checked
        // and may be empty.
        Button(
            onClick = {
                val targetValue = target.value.toIntOrNull()
                if (targetValue != null) {
                    onAddGoal(goalMetric.value, targetValue, date.value)
                    // Metric and date keep their text for the next entry; only the target is
                    // cleared.
                    target.value = ""
                }
            },
            enabled = target.value.toIntOrNull() != null,
            content = { AddGoalLabel() }
        )
    }
}
