/*
 * Discards the checked value and passes the captured task's id to the toggle callback.
 */
package com.obnevio.mcinsight.ui

import com.obnevio.mcinsight.data.UpdateTask

internal class ToggleTaskChange(
    private val onToggleTask: (id: String) -> Unit,
    private val task: UpdateTask
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onToggleTask(task.id)
    }
}
