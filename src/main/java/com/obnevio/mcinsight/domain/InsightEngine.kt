/*
 * Turns each work's daily snapshots into a health diagnosis, portfolio headline metrics and a
 * prioritized list of suggested actions. Every path first keeps only available snapshots. It then
 * splits them into a current window (the last seven) and a previous window (the seven before
 * that). diagnose computes per-work changes, a health score and a stage. portfolioMetrics and
 * actions both call diagnose for each work and then aggregate or classify the results. Refund
 * rates are always weighted by buyer counts through weightedRefundRate.
 */
package com.obnevio.mcinsight.domain

import com.obnevio.mcinsight.data.DailySnapshot
import com.obnevio.mcinsight.data.InsightAction
import com.obnevio.mcinsight.data.PortfolioMetric
import com.obnevio.mcinsight.data.Priority
import com.obnevio.mcinsight.data.WorkDiagnosis
import com.obnevio.mcinsight.data.WorkPerformance
import com.obnevio.mcinsight.data.percentChange
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

object InsightEngine {
    /**
     * Shared integer formatter with Chinese-locale grouping, so 12345 renders as 12,345.
     */
    private val numberFormat = NumberFormat.getIntegerInstance(Locale.CHINA)

    fun diagnose(work: WorkPerformance): WorkDiagnosis {
        // Current period is the last 7 available days, previous period the 7 available days before it.
        val available = work.snapshots.filter { it.available }
        // With fewer than seven available days, takeLast returns all of them.
        val current = available.takeLast(7)
        // The current window is dropped first. If seven or fewer days are available, the previous
        // window is empty and its sums are zero.
        val previous = available.dropLast(7).takeLast(7)

        val currentDownloads = current.sumOf { it.downloads }
        val previousDownloads = previous.sumOf { it.downloads }
        val currentBuyers = current.sumOf { it.buyers }
        val previousBuyers = previous.sumOf { it.buyers }
        val currentRevenue = current.sumOf { it.revenue }
        val previousRevenue = previous.sumOf { it.revenue }
        val currentActive = current.sumOf { it.activeUsers }
        val previousActive = previous.sumOf { it.activeUsers }
        // Only the current window's refund rate is computed; diagnose reports no refund change.
        val currentRefundRate = current.weightedRefundRate()

        val downloadChange = percentChange(currentDownloads, previousDownloads)
        val buyerChange = percentChange(currentBuyers, previousBuyers)
        val revenueChange = percentChange(currentRevenue, previousRevenue)
        val activeChange = percentChange(currentActive, previousActive)
        val qualityPenalty = if (currentRefundRate > 2.0) 8 else 0
        // Changes are clamped to ±20 before weighting. For example, downloads +30 clamps to 20 and
        // gives 11, activity -5 gives -2.25, which rounds to -2, and a refund rate of 1.5 adds no
        // penalty: 72 + 11 - 2 = 81.
        val score = (72 +
            (downloadChange.coerceIn(-20.0, 20.0) * 0.55).roundToInt() +
            (activeChange.coerceIn(-20.0, 20.0) * 0.45).roundToInt() -
            qualityPenalty
        ).coerceIn(0, 100)

        // Branches are tried in order, so a growing or declining work gets that stage even when
        // its refund rate is above 2.0.
        val stage = when {
            downloadChange >= 15.0 && activeChange >= 10.0 -> "增长期"
            downloadChange <= -15.0 && activeChange <= -10.0 -> "衰退期"
            currentRefundRate > 2.0 -> "质量观察"
            else -> "稳定期"
        }

        return WorkDiagnosis(
            work = work,
            downloadChange = downloadChange,
            buyerChange = buyerChange,
            revenueChange = revenueChange,
            activeChange = activeChange,
            currentDownloads = currentDownloads,
            currentRevenue = currentRevenue,
            currentActive = currentActive,
            currentRefundRate = currentRefundRate,
            healthScore = score,
            stage = stage
        )
    }

    /**
     * Headline totals come from each work's diagnosis. The change percentages are recomputed from
     * portfolio totals by aggregateChange, so large works weigh more than small ones.
     */
    fun portfolioMetrics(works: List<WorkPerformance>): List<PortfolioMetric> {
        val diagnoses = works.map(::diagnose)
        val downloads = diagnoses.sumOf { it.currentDownloads }
        val revenue = diagnoses.sumOf { it.currentRevenue }
        val active = diagnoses.sumOf { it.currentActive }
        // Pools every work's current-window days before weighting, so the rate is weighted by
        // buyers across the whole portfolio.
        val refundRate = works
            .flatMap { work -> work.snapshots.filter { it.available }.takeLast(7) }
            .weightedRefundRate()

        // The four metrics come in a fixed order. The refund metric prints two decimals, so 2.5
        // becomes 2.50%, and its change compares the pooled previous-window rate with the current
        // one.
        return listOf(
            PortfolioMetric(
                label = "近 7 天下载",
                value = numberFormat.format(downloads),
                changePercent = aggregateChange(works) { it.downloads }
            ),
            PortfolioMetric(
                label = "近 7 天收益",
                value = "${numberFormat.format(revenue)} 钻石",
                changePercent = aggregateChange(works) { it.revenue }
            ),
            PortfolioMetric(
                label = "累计日活",
                value = numberFormat.format(active),
                changePercent = aggregateChange(works) { it.active }
            ),
            PortfolioMetric(
                label = "平均退款率",
                value = "%.2f%%".format(Locale.CHINA, refundRate),
                changePercent = percentChangeDouble(
                    works.flatMap { work -> work.snapshots.filter { it.available }.dropLast(7).takeLast(7) }
                        .weightedRefundRate(),
                    refundRate
                )
            )
        )
    }

    /**
     * The result is sorted by the declaration order of Priority; the sort is stable, so ties keep
     * input order.
     */
    fun actions(works: List<WorkPerformance>): List<InsightAction> {
        // Keyed by work id, so when two works share an id only the later one produces an action.
        // Iteration follows the input order.
        val diagnoses = works.associateBy({ it.id }, ::diagnose)
        // Each work yields at most one action. The first matching branch wins, so a declining work
        // with a high refund rate gets only the decline action.
        return diagnoses.values.mapNotNull { diagnosis ->
            when {
                diagnosis.downloadChange <= -15.0 && diagnosis.activeChange <= -10.0 ->
                    InsightAction(
                        id = "decline-${diagnosis.work.id}",
                        workId = diagnosis.work.id,
                        workName = diagnosis.work.name,
                        title = "安排一次内容维护更新",
                        summary = "下载与活跃连续走弱，先检查兼容性和近期玩家反馈，再决定更新范围。",
                        evidence = "近 7 天下载 ${oneDecimal(diagnosis.downloadChange)}%，活跃 ${oneDecimal(diagnosis.activeChange)}%",
                        priority = Priority.HIGH,
                        confidence = 92
                    )
                // Inclusive at 2.0, whereas diagnose penalizes and labels only rates strictly
                // above 2.0.
                diagnosis.currentRefundRate >= 2.0 ->
                    InsightAction(
                        id = "refund-${diagnosis.work.id}",
                        workId = diagnosis.work.id,
                        workName = diagnosis.work.name,
                        title = "检查近期退款原因",
                        summary = "退款率近期偏高，建议对照评论和更新记录排查质量问题。",
                        evidence = "近 7 天平均退款率 ${"%.2f%%".format(Locale.CHINA, diagnosis.currentRefundRate)}",
                        priority = Priority.HIGH,
                        confidence = 88
                    )
                diagnosis.downloadChange >= 15.0 && diagnosis.activeChange >= 10.0 ->
                    InsightAction(
                        id = "growth-${diagnosis.work.id}",
                        workId = diagnosis.work.id,
                        workName = diagnosis.work.name,
                        title = "延续本次更新带来的增长",
                        summary = "下载和活跃同时增长，可优先准备同主题内容或活动报名材料。",
                        evidence = "近 7 天下载 ${oneDecimal(diagnosis.downloadChange)}%，活跃 ${oneDecimal(diagnosis.activeChange)}%",
                        priority = Priority.OPPORTUNITY,
                        confidence = 90
                    )
                // Catches downloads falling more than 8 percent that missed the decline rule, e.g.
                // downloads -12 with activity -3.
                diagnosis.downloadChange < -8.0 ->
                    InsightAction(
                        id = "watch-${diagnosis.work.id}",
                        workId = diagnosis.work.id,
                        workName = diagnosis.work.name,
                        title = "观察自然流量下降",
                        summary = "下载出现温和下降，暂不建议直接调整价格，先观察下一周期。",
                        evidence = "近 7 天下载 ${oneDecimal(diagnosis.downloadChange)}%",
                        priority = Priority.MEDIUM,
                        confidence = 76
                    )
                else -> null
            }
        }.sortedBy { it.priority.ordinal }
    }

    /**
     * Sums the selected field of both windows across all works before taking one percentage. For
     * example, totals of 150 against 100 give a single portfolio change.
     */
    private fun aggregateChange(
        works: List<WorkPerformance>,
        selector: (Sums) -> Int
    ): Double {
        val current = works.sumOf { selector(it.currentSums()) }
        val previous = works.sumOf { selector(it.previousSums()) }
        return percentChange(current, previous)
    }

    private fun WorkPerformance.currentSums() =
        snapshots.filter { it.available }.takeLast(7).toSums()

    private fun WorkPerformance.previousSums() =
        snapshots.filter { it.available }.dropLast(7).takeLast(7).toSums()

    private fun List<DailySnapshot>.toSums() = Sums(
        downloads = sumOf { it.downloads },
        revenue = sumOf { it.revenue },
        active = sumOf { it.activeUsers },
        refundRate = weightedRefundRate()
    )

    /**
     * Signed one-decimal format, so 5 becomes +5.0 and -12.34 becomes -12.3.
     */
    private fun oneDecimal(value: Double): String = "%+.1f".format(Locale.CHINA, value)

    private data class Sums(
        val downloads: Int,
        val revenue: Int,
        val active: Int,
        val refundRate: Double
    )

    /**
     * Averages daily rates weighted by buyers. For example, 10 buyers at 1.0 and 30 buyers at 3.0
     * give (10 + 90) / 40 = 2.5.
     */
    private fun List<DailySnapshot>.weightedRefundRate(): Double {
        val buyers = sumOf { it.buyers }
        // Returns 0.0 when there are no buyers, which also covers an empty list and avoids
        // dividing by zero.
        if (buyers == 0) return 0.0
        return sumOf { it.refundRate * it.buyers } / buyers
    }

    /**
     * Takes the previous value first. From 0 it reports 0.0 if the value is still 0 and 100.0
     * otherwise; 2.0 to 2.5 gives 25.0.
     */
    private fun percentChangeDouble(previous: Double, current: Double): Double {
        if (previous == 0.0) return if (current == 0.0) 0.0 else 100.0
        return (current - previous) * 100.0 / previous
    }
}
