package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnevio.mcinsight.AppUiState
import com.obnevio.mcinsight.AppViewModel
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.data.asSignedPercent
import com.obnevio.mcinsight.domain.BusinessEngine
import com.obnevio.mcinsight.domain.InsightEngine
import java.text.DateFormat
import java.util.Date

/** A titled card, in the look of the sync modules' card. */
@Composable
internal fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer, shape = RoundedCornerShape(8.dp)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Heading(title)
            content()
        }
    }
}

@Composable
private fun LabelValue(label: String, value: String, extra: String? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
        extra?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
    }
}

private val contentPadding = PaddingValues(16.dp)

@Composable
internal fun OverviewTab(state: AppUiState, portfolio: PortfolioData, onSync: () -> Unit, modifier: Modifier) {
    val user = portfolio.user
    LazyColumn(modifier, contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SectionCard(user.nickname) {
                Text("等级 ${user.level} · 在售作品 ${user.onSaleItemCount} · 累计收益 ${user.income}")
                Text(
                    "同步于 ${DateFormat.getDateTimeInstance().format(Date(portfolio.syncedAt))}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(onClick = onSync, enabled = !state.loadingSync) {
                    Text(if (state.loadingSync) "同步中…" else "立即同步")
                }
            }
        }
        item {
            SectionCard("经营概况") {
                InsightEngine.portfolioMetrics(portfolio.works).forEach {
                    LabelValue(it.label, it.value, it.changePercent.asSignedPercent())
                }
            }
        }
        item { DashboardItem(portfolio) }
        portfolio.settlement?.let { bill ->
            item {
                SectionCard("结算预估 ${bill.startDate} 至 ${bill.endDate}") {
                    LabelValue("有效钻石", "%.0f".format(bill.totalDiamonds))
                    LabelValue("预估税前", "¥%.2f".format(bill.preTaxRmb))
                    LabelValue("预估税费", "¥%.2f".format(bill.estimatedTaxRmb))
                    LabelValue("预估到手", "¥%.2f".format(bill.estimatedNetRmb))
                }
            }
        }
        item {
            SectionCard("网易收益账单") {
                if (portfolio.incomeRecords.isEmpty()) Text("暂无账单")
                portfolio.incomeRecords.forEach {
                    LabelValue("${it.dataMonth} ${if (it.platform == "pe") "手游" else "端游"} · ${it.status}", "¥%.2f".format(it.actualNetRmb))
                }
            }
        }
        item {
            SectionCard("经营预警") {
                val alerts = BusinessEngine.alerts(portfolio.works)
                if (alerts.isEmpty()) Text("暂无异常")
                alerts.forEach { alert ->
                    val name = portfolio.works.firstOrNull { it.id == alert.workId }?.name ?: alert.workId
                    Text("$name：${alert.title}", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
                    Text(alert.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
internal fun AnalysisTab(state: AppUiState, portfolio: PortfolioData, viewModel: AppViewModel, modifier: Modifier) {
    var question by rememberSaveable { mutableStateOf("") }
    LazyColumn(modifier, contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            val forecast = BusinessEngine.forecast(portfolio.works)
            SectionCard("未来 30 天预测") {
                LabelValue("下载", "约 ${forecast.next30Downloads}")
                LabelValue("钻石", "约 ${forecast.next30Revenue}")
                LabelValue("置信度", forecast.confidence)
            }
        }
        item {
            SectionCard("AI 解读") {
                Text(state.aiAnalysis ?: "尚无 AI 解读")
                OutlinedButton(onClick = viewModel::analyzeWithAi, enabled = !state.aiBusy) { Text("AI 分析") }
                OutlinedTextField(
                    value = question,
                    onValueChange = { question = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("向 AI 提问") },
                )
                Button(onClick = { viewModel.askAi(question) }, enabled = !state.aiBusy && question.isNotBlank()) { Text("提问") }
                if (state.aiBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.aiAnswer?.let { Text(it) }
            }
        }
        items(portfolio.works, key = { it.platform + it.id }) { work ->
            val valid = work.snapshots.filter { it.available }
            val diagnosis = InsightEngine.diagnose(work)
            Surface(color = MaterialTheme.colorScheme.surfaceContainer, shape = RoundedCornerShape(8.dp)) {
                Column {
                    AnalysisHubCardContent(work, valid.map { it.downloads }, valid)
                    Text(
                        "${diagnosis.stage} · 健康分 ${diagnosis.healthScore}",
                        Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
