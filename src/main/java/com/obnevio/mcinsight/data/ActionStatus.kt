/*
 * Fixed set of action states, each carrying a display label string.
 */
package com.obnevio.mcinsight.data

enum class ActionStatus(val label: String) {
    OPEN("待处理"), DONE("已完成"), IGNORED("已忽略")
}
