/*
 * Checks InsightEngine and BusinessEngine against hand-worked numbers, using synthetic daily
 * snapshots built by day, weeks and work. Most cases use fourteen available days split into a
 * previous and a current week, so each expectation can be traced as a sum of seven days against
 * the seven before. The InsightEngine cases cover diagnosis, portfolio totals and the action list.
 * The BusinessEngine cases cover the settlement window and its estimate, the five scores, the
 * forecast and the alerts.
 */
package com.obnevio.mcinsight.domain

import com.obnevio.mcinsight.data.DailySnapshot
import com.obnevio.mcinsight.data.Priority
import com.obnevio.mcinsight.data.WorkPerformance
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Day index i becomes this date plus i days, written in ISO form by LocalDate.toString.
 */
private val firstDay = LocalDate.of(2026, 9, 1)

/**
 * The named parameters come in a different order from DailySnapshot's positional ones, which put
 * buyers and revenue before active. available defaults to true, so only days marked otherwise
 * leave the engines' windows.
 */
private fun day(index: Int, downloads: Int = 10, active: Int = 10, buyers: Int = 0, revenue: Int = 0, refund: Double = 0.0, available: Boolean = true) =
    DailySnapshot(firstDay.plusDays(index.toLong()).toString(), downloads, buyers, revenue, active, refund, available)

/** Seven days like [before] then seven like [now], by index from the first day. */
private fun weeks(before: (Int) -> DailySnapshot, now: (Int) -> DailySnapshot) = (0 until 7).map(before) + (7 until 14).map(now)

/**
 * Display fields are fixed text and the platform defaults to pe, so only the id, the snapshots
 * and, where given, the platform differ between cases.
 */
private fun work(id: String, snapshots: List<DailySnapshot>, platform: String = "pe") =
    WorkPerformance(id, "作品$id", "手游作品", "10 钻石", "已上架", snapshots, platform)

class InsightEngineTest {
    @Test
    fun diagnoseComparesTheLastTwoWeeksOfAvailableDaysAndOrdersThePhases() {
        // Unavailable days count neither in the windows nor in the sums.
        val growing = weeks({ day(it) }, { day(it, downloads = 20, active = 20) }) + day(14, downloads = 9999, available = false)
        // The previous week has 70 downloads and the current one 140, so (140 − 70) / 70 × 100 =
        // 100. The unavailable 9999 on day 14 must not reach currentDownloads.
        InsightEngine.diagnose(work("g", growing)).run {
            assertEquals(100.0, downloadChange, 0.0)
            assertEquals(140, currentDownloads)
            assertEquals(92 to "增长期", healthScore to stage)
        }
        // A strong decline outranks a high refund rate; the score bottoms out at 44.
        val declining = weeks({ day(it, downloads = 20, active = 20) }, { day(it, buyers = 10, refund = 3.0) })
        // Downloads halve from 140 to 70 while refunds run at 3.0, and the expected stage is
        // decline. The next case shows the quality-watch stage that a 2.5 refund rate alone
        // produces.
        assertEquals(44 to "衰退期", InsightEngine.diagnose(work("d", declining)).run { healthScore to stage })
        val refunds = weeks({ day(it) }, { day(it, buyers = 10, refund = 2.5) })
        assertEquals(64 to "质量观察", InsightEngine.diagnose(work("r", refunds)).run { healthScore to stage })
        // With ten available days the previous window holds only three of them.
        val short = (0 until 10).map { day(it) }
        // The current window is days 3 to 9 with 70 downloads and the previous one is days 0 to 2
        // with 30, so the change is 70 / 30 × 100 − 100 ≈ 133.3.
        assertEquals(70.0 / 30 * 100 - 100, InsightEngine.diagnose(work("s", short)).downloadChange, 1e-9)
    }

    @Test
    fun portfolioMetricsSumWorksBeforeTakingTheChangeAndWeighRefundsByBuyers() {
        // Taken per work, the changes would be −50% and +100%. Summing first gives 70 this week
        // against 110 before, about −36.4%, which is what the first metric must report.
        val big = weeks({ day(it, downloads = if (it == 0) 100 else 0) }, { day(it, downloads = if (it == 7) 50 else 0, buyers = 10, refund = 1.0) })
        val small = weeks({ day(it, downloads = if (it == 0) 10 else 0) }, { day(it, downloads = if (it == 7) 20 else 0, buyers = if (it == 7) 30 else 0, refund = 3.0) })
        val metrics = InsightEngine.portfolioMetrics(listOf(work("a", big), work("b", small)))
        assertEquals("70", metrics[0].value)
        assertEquals((70 - 110) * 100.0 / 110, metrics[0].changePercent, 1e-9)
        // Buyers: 70 at 1.0 and 30 at 3.0; none the week before, which counts as a 100% rise.
        assertEquals("1.60%", metrics[3].value)
        assertEquals(100.0, metrics[3].changePercent, 0.0)
    }

    @Test
    fun actionsTakeTheFirstMatchingBranchPerWorkAndSortByPriority() {
        // The refund work also doubles its downloads, yet it must give only a refund action, so
        // the refund branch is tried before the growth one.
        val works = listOf(
            work("grow", weeks({ day(it) }, { day(it, downloads = 20, active = 20) })),
            work("drop", weeks({ day(it) }, { day(it) })),
            work("refund", weeks({ day(it) }, { day(it, downloads = 20, active = 20, buyers = 10, refund = 2.0) })),
            work("watch", weeks({ day(it) }, { day(it, downloads = if (it == 7) 4 else 10) })),
            // Same id as the flat "drop" above: the later one counts.
            work("drop", weeks({ day(it) }, { day(it, downloads = 5, active = 5) })),
        )
        val actions = InsightEngine.actions(works)
        // HIGH actions come first and OPPORTUNITY last, so growth-grow ends the list even though
        // its confidence of 90 beats watch's 76.
        assertEquals(listOf("decline-drop", "refund-refund", "watch-watch", "growth-grow"), actions.map { it.id })
        assertEquals(listOf(Priority.HIGH, Priority.HIGH, Priority.MEDIUM, Priority.OPPORTUNITY), actions.map { it.priority })
        assertEquals(listOf(92, 88, 76, 90), actions.map { it.confidence })
        // Watch's current week is 6 × 10 + 4 = 64 against 70, and (64 − 70) / 70 ≈ −8.57%, shown
        // with one decimal.
        assertEquals("近 7 天下载 -8.6%", actions[2].evidence)
    }
}

class BusinessEngineTest {
    @Test
    fun theSettlementWindowEndsOnThe22nd() {
        // A day before the 22nd falls in the window that ended on the previous month's 22nd, while
        // the 22nd itself closes its own window. An early-January day reaches back across the year
        // boundary.
        assertEquals(SettlementWindow(LocalDate.of(2026, 10, 23), LocalDate.of(2026, 11, 22)), BusinessEngine.settlementWindow(LocalDate.of(2026, 12, 21)))
        assertEquals(SettlementWindow(LocalDate.of(2026, 11, 23), LocalDate.of(2026, 12, 22)), BusinessEngine.settlementWindow(LocalDate.of(2026, 12, 22)))
        assertEquals(SettlementWindow(LocalDate.of(2025, 11, 23), LocalDate.of(2025, 12, 22)), BusinessEngine.settlementWindow(LocalDate.of(2026, 1, 5)))
    }

    /**
     * Puts one diamond amount on each consecutive day from the first of the month, inside the
     * window used below, all at the same refund rate. Downloads, buyers and active users stay
     * zero.
     */
    private fun inWindow(vararg diamonds: Int, refund: Double = 0.0) =
        diamonds.mapIndexed { i, value -> DailySnapshot(LocalDate.of(2026, 11, 1 + i).toString(), 0, 0, value, 0, refund) }

    @Test
    fun estimateSettlementAppliesReturnRatesIncentivesAndTaxBands() {
        val today = LocalDate.of(2026, 12, 15)
        val outside = DailySnapshot("2026-10-22", 0, 0, 999_999, 0, 0.0)
        val missing = DailySnapshot("2026-11-20", 0, 0, 999_999, 0, 0.0, available = false)
        // outside is one day before the window opens, missing is unavailable, and the comp work's
        // only day comes after the window closes, so none of their 999,999 diamonds may count.
        val pc = work("pc", listOf(DailySnapshot("2026-12-14", 0, 0, 999_999, 0, 0.0)), platform = "comp")
        // 200,000 diamonds after a 20% refund: return rate 0.3, one level-1 module, no activity incentive.
        val small = BusinessEngine.estimateSettlement(listOf(work("a", inWindow(125_000, 125_000, refund = 20.0) + outside + missing), pc), today)
        assertEquals(200_000.0, small.totalDiamonds, 1e-6)
        assertEquals(910.0, small.developerShareRmb, 1e-6)
        assertEquals(100.0, small.incentiveRmb, 1e-6)
        // Pre-tax here is 910 + 100 = 1010, and the expected tax is 20% of the part above 800.
        assertEquals((1010.0 - 800) * 0.2, small.estimatedTaxRmb, 1e-6)
        assertEquals("2026-12-14", small.completeThrough)
        // 1,200,000 diamonds in one project: no return, base 0.525, level-3 module and the activity incentive.
        val large = BusinessEngine.estimateSettlement(listOf(work("b", inWindow(600_000, 600_000))), today)
        assertEquals(4410.0 + 1200.0, large.preTaxRmb, 1e-6)
        // 5610 × 0.16 equals 20% of 80% of the whole amount, a different band from the fixed 800
        // deduction above.
        assertEquals(5610.0 * 0.16, large.estimatedTaxRmb, 1e-6)
        // Four level-1 projects: the fourth falls below level 1.
        val four = BusinessEngine.estimateSettlement((1..4).map { work("m$it", inWindow(150_000)) }, today)
        // Three projects at 100 each, as in the small case, give 300.
        assertEquals(300.0, four.incentiveRmb, 1e-6)
        // A 50,000-diamond month is expected to owe no tax at all.
        assertEquals(0.0, BusinessEngine.estimateSettlement(listOf(work("z", inWindow(50_000))), today).estimatedTaxRmb, 0.0)
    }

    @Test
    fun scoreRatesGrowthConversionAndRefundsOnTheLastTwoWeeks() {
        val flat = weeks({ day(it, buyers = 1, revenue = 10, refund = 2.0) }, { day(it, buyers = 1, revenue = 10, refund = 2.0) })
        // Both weeks are identical, so nothing grows or falls. These are the scores that flat
        // activity with a 2.0 refund rate must receive.
        assertEquals(FiveDimensionScore(60, 60, 80, 76, 60), BusinessEngine.score(work("f", flat)))
        val fresh = (0 until 5).map { day(it, buyers = 1, revenue = 10) }
        // Five days leave no previous week and no refunds. Every score but the third is expected
        // at 100, and the third stays at 80 as in the flat case.
        assertEquals(FiveDimensionScore(100, 100, 80, 100, 100), BusinessEngine.score(work("n", fresh)))
    }

    @Test
    fun forecastCapsTheTrendAndAlertsFlagDropsAndRefunds() {
        val rising = (0 until 28).map { day(it, downloads = if (it < 14) 10 else 30) }
        // Downloads triple in the second fortnight of a 28-day history. The expected forecast is
        // 1125 with low confidence, and 60 flat days raise confidence to medium.
        assertEquals(Forecast(1125, 0, "低"), BusinessEngine.forecast(listOf(work("r", rising))))
        assertEquals("中", BusinessEngine.forecast(listOf(work("l", (0 until 60).map { day(it) }))).confidence)

        val dropping = (0 until 14).map { day(it) } + (14 until 17).map { day(it, downloads = 5, refund = 3.0) }
        // The baseline is 10 a day, then 5 a day for three days, so (10 − 5) / 10 = 50% lower. The
        // last three days average a 3.00% refund rate, and both alerts carry true.
        assertEquals(
            listOf(LocalAlert("x", "下载异常下降", "近 3 日均值比此前基线低 50%", true), LocalAlert("x", "退款率偏高", "近 3 日平均退款率 3.00%", true)),
            BusinessEngine.alerts(listOf(work("x", dropping))),
        )
        // Three days alone leave no earlier baseline, and even a 9.0 refund rate with zero
        // downloads is expected to raise no alert.
        assertTrue(BusinessEngine.alerts(listOf(work("y", (0 until 3).map { day(it, downloads = 0, refund = 9.0) }))).isEmpty())
    }
}
