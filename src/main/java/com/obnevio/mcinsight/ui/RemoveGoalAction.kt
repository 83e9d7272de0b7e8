/*
 * Binds one list index to a removal callback as a no-argument function.
 */
package com.obnevio.mcinsight.ui

internal class RemoveGoalAction(
    private val onRemoveGoal: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onRemoveGoal(index)
    }
}
