/*
 * Converts a WorkspaceState to and from one JSON object holding goals, tasks and competitors
 * arrays. Decoding reads every field with org.json opt getters, so absent fields take their
 * defaults instead of failing.
 */
package com.obnevio.mcinsight.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WorkspaceCodec {
    /**
     * Keys written here must match those read in decode, or that field is silently lost on the
     * next load.
     */
    fun encode(value: WorkspaceState): String = JSONObject()
        .put("goals", JSONArray().apply {
            value.goals.forEach { put(JSONObject().put("metric", it.metric).put("target", it.target).put("deadline", it.deadline)) }
        })
        .put("tasks", JSONArray().apply {
            value.tasks.forEach { put(JSONObject().put("id", it.id).put("workId", it.workId).put("title", it.title).put("dueDate", it.dueDate).put("done", it.done)) }
        })
        .put("competitors", JSONArray().apply {
            value.competitors.forEach { put(JSONObject().put("itemId", it.itemId).put("name", it.name)) }
        })
        .toString()

    /**
     * Only text that is not a JSON object throws, from the JSONObject constructor; missing or
     * wrong-typed fields decode to defaults.
     */
    @Throws(JSONException::class)
    fun decode(raw: String): WorkspaceState {
        val root = JSONObject(raw)
        // For example, an entry with target "x" yields target 0, and a task without done reads as
        // not done.
        return WorkspaceState(
            goals = root.optJSONArray("goals").objects().map { BusinessGoal(it.optString("metric"), it.optInt("target"), it.optString("deadline")) },
            tasks = root.optJSONArray("tasks").objects().map { UpdateTask(it.optString("id"), it.optString("workId"), it.optString("title"), it.optString("dueDate"), it.optBoolean("done")) },
            competitors = root.optJSONArray("competitors").objects().map { TrackedCompetitor(it.optString("itemId"), it.optString("name")) },
        )
    }

    // Missing arrays decode as empty; non-object entries are skipped.
    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }
}
