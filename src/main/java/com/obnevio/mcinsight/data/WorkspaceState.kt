/*
 * Holds goals, tasks and tracked competitors; each list defaults to empty.
 */
package com.obnevio.mcinsight.data

data class WorkspaceState(
    val goals: List<BusinessGoal> = emptyList(),
    val tasks: List<UpdateTask> = emptyList(),
    val competitors: List<TrackedCompetitor> = emptyList(),
)
