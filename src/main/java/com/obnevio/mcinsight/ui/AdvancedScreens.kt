package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnevio.mcinsight.AppUiState
import com.obnevio.mcinsight.AppViewModel
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.domain.InsightEngine
import com.obnevio.mcinsight.report.ReportExporter

@Composable
internal fun Heading(text: String) = Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

@Composable
internal fun OpportunityTab(state: AppUiState, portfolio: PortfolioData, viewModel: AppViewModel, modifier: Modifier) {
    val types = portfolio.ranks.map { it.listType }.distinct()
    val selectedType = rememberSaveable { mutableStateOf(types.firstOrNull().orEmpty()) }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            SectionCard("经营建议") {
                val actions = InsightEngine.actions(portfolio.works)
                if (actions.isEmpty()) Text("暂无需要处理的建议")
                actions.forEach {
                    Text("${it.priority.label} · ${it.workName}：${it.title}", fontWeight = FontWeight.Medium)
                    Text(it.summary, style = MaterialTheme.typography.bodySmall)
                    Text("${it.evidence} · 置信度 ${it.confidence}", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        item { Heading("资源中心榜单") }
        item { OpportunityTypesItem(types, selectedType)(this) }
        items(portfolio.ranks.filter { it.listType == selectedType.value }) { rank ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("#${rank.rank} ${rank.name}", fontWeight = FontWeight.Medium)
                    Text(
                        when {
                            rank.rankChange > 0 -> "上升 ${rank.rankChange}"
                            rank.rankChange < 0 -> "下降 ${-rank.rankChange}"
                            else -> "排名持平"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (rank.itemId.isNotBlank()) TextButton(onClick = OnTrackClick(viewModel::addCompetitor, rank)) { Text("跟踪") }
            }
        }
        item { Heading("已跟踪的竞品") }
        if (state.workspace.competitors.isEmpty()) item { Text("尚未跟踪竞品") }
        items(state.workspace.competitors) { competitor ->
            CompetitorRow(viewModel::removeCompetitor, competitor, portfolio.ranks.filter { it.itemId == competitor.itemId })()
        }
    }
}

@Composable
internal fun ManagementTab(state: AppUiState, portfolio: PortfolioData, viewModel: AppViewModel, modifier: Modifier) {
    val context = LocalContext.current
    val goalMetric = rememberSaveable { mutableStateOf("") }
    val goalTarget = rememberSaveable { mutableStateOf("") }
    val goalDate = rememberSaveable { mutableStateOf("") }
    val taskTitle = rememberSaveable { mutableStateOf("") }
    val taskDate = rememberSaveable { mutableStateOf("") }
    val workId = rememberSaveable { mutableStateOf(portfolio.works.firstOrNull()?.id.orEmpty()) }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Heading("经营目标") }
        item { GoalFormItem(goalMetric, goalTarget, goalDate, viewModel::addGoal)(this) }
        itemsIndexed(state.workspace.goals) { index, goal ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${goal.metric} 目标 ${goal.target} · 截止 ${goal.deadline}", Modifier.weight(1f))
                IconButton(onClick = RemoveGoalAction(viewModel::removeGoal, index)) {
                    Icon(Icons.Outlined.Delete, contentDescription = "删除目标")
                }
            }
        }
        item { Heading("更新任务") }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(portfolio.works) { work ->
                    FilterChip(
                        selected = workId.value == work.id,
                        onClick = { workId.value = work.id },
                        label = { Text(work.name) },
                    )
                }
            }
        }
        item { AddTaskItemContent(taskTitle, taskDate, viewModel::addTask, workId)(this) }
        items(state.workspace.tasks, key = { it.id }) { task ->
            TaskRowContent(task, portfolio.works.firstOrNull { it.id == task.workId }, viewModel::toggleTask).Content()
        }
        item { Heading("导出报告") }
        item { ReportExportRow(context, portfolio)(this) }
    }
}

// GoalFormItem's labels and button
@Composable
internal fun GoalMetricLabel() = Text("指标")

@Composable
internal fun GoalTargetLabel() = Text("目标值")

@Composable
internal fun GoalDeadlineLabel() = Text("截止日期")

@Composable
internal fun AddGoalLabel() = Text("添加目标")

// ReportExportRow's buttons
@Composable
internal fun CsvExportLabel() = Text(ReportExporter.Format.CSV.label)

@Composable
internal fun ImageExportLabel() = Text(ReportExporter.Format.IMAGE.label)

@Composable
internal fun PdfExportLabel() = Text(ReportExporter.Format.PDF.label)
