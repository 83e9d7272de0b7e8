/*
 * Zero-argument handler passing the captured task's id to the toggle callback on invocation.
 */
package com.obnevio.mcinsight.ui

import com.obnevio.mcinsight.data.UpdateTask

internal class ToggleTaskAction(
    private val onToggleTask: (id: String) -> Unit,
    private val task: UpdateTask
) : () -> Unit {
    override fun invoke() {
        onToggleTask(task.id)
    }
}
