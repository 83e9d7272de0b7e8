/*
 * Estimates a monthly settlement payout and derives per-work scores, 30-day forecasts and local
 * alerts, all from daily snapshots of works. estimateSettlement turns in-window revenue into
 * diamonds per project, then applies tiered return and share rates, module and activity incentives
 * and a tax bracket to reach net pay, using moduleIncentives and parseDate as helpers. score,
 * forecast and alerts read only available snapshots. score and alerts take their recent windows by
 * list order, while forecast orders days by their string value. No state is shared, and the only
 * input besides the arguments is the LocalDate.now() default.
 */
package com.obnevio.mcinsight.domain

import com.obnevio.mcinsight.data.DailySnapshot
import com.obnevio.mcinsight.data.SettlementSummary
import com.obnevio.mcinsight.data.WorkPerformance
import java.time.LocalDate
import kotlin.math.roundToInt

object BusinessEngine {
    fun settlementWindow(today: LocalDate = LocalDate.now()): SettlementWindow {
        // The window always ends on a 22nd: on the 10th of a month, the end is the 22nd of the
        // previous month and the start is the 23rd of the month before that.
        val end = if (today.dayOfMonth >= 22) today.withDayOfMonth(22) else today.minusMonths(1).withDayOfMonth(22)
        val start = end.minusMonths(1).plusDays(1)
        return SettlementWindow(start, end)
    }

    fun estimateSettlement(works: List<WorkPerformance>, today: LocalDate = LocalDate.now()): SettlementSummary {
        val window = settlementWindow(today)
        // Only these two platform values feed diamonds and incentives. The pending date further
        // down uses every work.
        val pe = works.filter { it.platform == "pe" || it.platform == "pe_lobby" }
        val diamonds = pe.associate { work ->
            work.id to work.snapshots.filter {
                // Snapshots whose day fails to parse are dropped. Revenue is reduced by the refund
                // rate clamped to 0–100, so revenue 1000 at rate 5 counts as 950.
                it.available && parseDate(it.day)?.let { day -> day >= window.start && day <= window.end } == true
            }.sumOf { it.revenue.toDouble() * (1.0 - it.refundRate.coerceIn(0.0, 100.0) / 100.0) }
        }
        val cycleDiamonds = diamonds.values.sum()
        // The return rate depends on the whole cycle's diamonds, not on each project, and falls to
        // zero at 1,000,000 or more.
        val returnRate = when {
            cycleDiamonds < 100_000 -> 0.5
            cycleDiamonds < 300_000 -> 0.3
            cycleDiamonds < 500_000 -> 0.2
            cycleDiamonds < 1_000_000 -> 0.1
            else -> 0.0
        }
        val developerDiamonds = diamonds.values.sumOf { projectDiamonds ->
            val base = when {
                projectDiamonds < 1_000_000 -> 0.5
                projectDiamonds < 10_000_000 -> 0.525
                else -> 0.55
            }
            // Example: a single project with 200,000 diamonds gets a return rate of 0.3 and a base
            // of 0.5, so 200000 × 0.7 × 0.65 gives 91,000.
            projectDiamonds * 0.7 * (base + (1 - base) * returnRate)
        }
        // The module incentive is skipped entirely once the cycle reaches 50,000,000 diamonds.
        val moduleIncentive = if (cycleDiamonds >= 50_000_000) 0.0 else moduleIncentives(diamonds.values.toList())
        val activityIncentive = when {
            cycleDiamonds >= 10_000_000 -> 0.0
            cycleDiamonds >= 5_000_000 -> 1_000.0
            cycleDiamonds >= 1_000_000 -> 200.0
            else -> 0.0
        }
        val incentive = moduleIncentive + activityIncentive
        val shareRmb = developerDiamonds / 100.0
        val preTax = shareRmb + incentive
        // Example: pre-tax 3000 gives (3000 − 800) × 0.2 = 440, and pre-tax 5000 gives 5000 × 0.8
        // × 0.2 = 800.
        val tax = when {
            preTax < 800 -> 0.0
            preTax < 4000 -> (preTax - 800.0) * 0.2
            else -> preTax * 0.8 * 0.2
        }
        val source = works.flatMap { it.snapshots }.filter { it.available }
        // This is the latest parseable day across all works, or an empty string when there is
        // none.
        val pending = source.mapNotNull { parseDate(it.day) }.maxOrNull()
        return SettlementSummary(
            window.start.toString(), window.end.toString(), cycleDiamonds, cycleDiamonds / 100.0,
            shareRmb, incentive, preTax, tax, (preTax - tax).coerceAtLeast(0.0), pending?.toString().orEmpty())
    }

    fun score(work: WorkPerformance): FiveDimensionScore {
        val days = work.snapshots.filter { it.available }
        val recent = days.takeLast(7)
        // With seven or fewer available days this is empty, so growth reads 100 or 0.
        val previous = days.dropLast(7).takeLast(7)
        fun growth(now: Int, before: Int): Double = if (before == 0) if (now == 0) 0.0 else 100.0 else (now - before) * 100.0 / before
        // Growth percent is clamped to ±40 around a midpoint of 60, so 25% growth scores 85 and
        // any drop beyond 40% scores 20.
        fun toScore(value: Double): Int = (60 + value.coerceIn(-40.0, 40.0)).roundToInt().coerceIn(0, 100)
        val downloadGrowth = growth(recent.sumOf { it.downloads }, previous.sumOf { it.downloads })
        val activeGrowth = growth(recent.sumOf { it.activeUsers }, previous.sumOf { it.activeUsers })
        val buyers = recent.sumOf { it.buyers }
        val downloads = recent.sumOf { it.downloads }
        val conversion = if (downloads == 0) 0.0 else buyers * 100.0 / downloads
        // The refund rate is averaged with buyers as weights, so days without buyers do not count.
        val refund = if (buyers == 0) 0.0 else recent.sumOf { it.refundRate * it.buyers } / buyers
        val recentRevenue = recent.sumOf { it.revenue }
        val previousRevenue = previous.sumOf { it.revenue }
        val revenue = growth(recentRevenue, previousRevenue)
        // A conversion of 12.5% or more scores 100, and every refund point costs 12, so a 5%
        // refund rate scores 40.
        return FiveDimensionScore(
            toScore(downloadGrowth),
            toScore(activeGrowth),
            (conversion * 8).roundToInt().coerceIn(0, 100),
            (100 - refund * 12).roundToInt().coerceIn(0, 100),
            toScore(revenue))
    }

    fun forecast(works: List<WorkPerformance>): Forecast {
        val series = works.flatMap { w -> w.snapshots.filter { it.available }.map { w.id to it } }
        fun project(metric: (DailySnapshot) -> Int): Int {
            // Days are grouped by their raw string and sorted as text, so the order matches date
            // order only for uniform ISO strings.
            val days = series.groupBy { it.second.day }.toSortedMap()
            val totals = days.values.map { day -> day.sumOf { metric(it.second) } }
            val recent = totals.takeLast(14).average().let { if (it.isNaN()) 0.0 else it }
            // Without an earlier 14-day block, previous equals recent, so trend is zero.
            val previous = totals.dropLast(14).takeLast(14).average().let { if (it.isNaN()) recent else it }
            val trend = (recent - previous).coerceIn(-recent * 0.5, recent * 0.5)
            // Example: recent 100 and previous 60 give trend 40, within ±50, so the projection is
            // (100 + 20) × 30 = 3600.
            return ((recent + trend * 0.5).coerceAtLeast(0.0) * 30).roundToInt()
        }
        val days = series.map { it.second.day }.distinct().size
        return Forecast(project { it.downloads }, project { it.revenue }, if (days >= 60) "中" else "低")
    }

    fun alerts(works: List<WorkPerformance>): List<LocalAlert> = works.flatMap { work ->
        val days = work.snapshots.filter { it.available }
        val recent = days.takeLast(3)
        val before = days.dropLast(3).takeLast(14)
        // A work needs at least four available snapshots to be checked.
        if (recent.isEmpty() || before.isEmpty()) return@flatMap emptyList<LocalAlert>()
        val recentDownloads = recent.sumOf { it.downloads }.toDouble() / recent.size
        val baseDownloads = before.sumOf { it.downloads }.toDouble() / before.size
        val recentRefund = recent.map { it.refundRate }.average()
        buildList {
            // Example: a baseline of 100 and a recent average of 50 fall below 60 and report a 50%
            // drop.
            if (baseDownloads > 0 && recentDownloads < baseDownloads * 0.6) {
                add(LocalAlert(work.id, "下载异常下降", "近 3 日均值比此前基线低 ${((1 - recentDownloads / baseDownloads) * 100).roundToInt()}%", true))
            }
            if (recentRefund >= 3.0) {
                add(LocalAlert(work.id, "退款率偏高", "近 3 日平均退款率 ${"%.2f".format(recentRefund)}%", true))
            }
        }
    }

    // Each level is awarded to at most three projects; further projects drop to the next lower level.
    private fun moduleIncentives(values: List<Double>): Double {
        var total = 0.0
        val used = mutableMapOf<Int, Int>()
        for (projectDiamonds in values.sortedDescending()) {
            var level = when {
                projectDiamonds < 100_000 -> 0
                projectDiamonds < 500_000 -> 1
                projectDiamonds < 1_000_000 -> 2
                projectDiamonds < 3_000_000 -> 3
                projectDiamonds < 5_000_000 -> 4
                // Projects at 50,000,000 diamonds or more get no module level.
                projectDiamonds < 50_000_000 -> 5
                else -> 0
            }
            // Example: with four projects at level 5, the fourth drops to level 4 and earns 3,000
            // instead of 5,000.
            while (level > 0 && (used[level] ?: 0) >= 3) level--
            if (level > 0) used[level] = (used[level] ?: 0) + 1
            total += when (level) { 1 -> 100.0; 2 -> 500.0; 3 -> 1_000.0; 4 -> 3_000.0; 5 -> 5_000.0; else -> 0.0 }
        }
        return total
    }

    /**
     * Only the first ten characters are parsed as an ISO date, and any failure yields null.
     */
    private fun parseDate(value: String) = runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
}
