/*
 * Checks the plain data rules without an Android UI: the portfolio and workspace JSON codecs,
 * including their defaults and failures, and the small helpers for percentage change, signed
 * percents, net income and CSV cells.
 */
package com.obnevio.mcinsight.data

import com.obnevio.mcinsight.report.ReportExporter
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DataRulesTest {
    /**
     * Every field is set to a non-default value, so the round trip would expose any dropped field.
     */
    private val portfolio = PortfolioData(
        user = UserProfile("方块工坊", 5, 2, "12.50"),
        works = listOf(
            WorkPerformance("w1", "空岛", "手游作品", "30 钻石", "2025-03-01 上架", listOf(DailySnapshot("2026-12-01", 3, 2, 60, 9, 1.5, available = false)), "pe_lobby", "已上架"),
        ),
        syncedAt = 1_700_000_000_000,
        ranks = listOf(RankEntry("热搜榜", 1, "生存", "", -2, 9.5)),
        settlement = SettlementSummary("2026-10-23", "2026-11-22", 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, "2026-12-14"),
        incomeRecords = listOf(IncomeRecord("i1", "pe", "2026-10", "已打款", 100.0, 10.0, 2.0, 1.0)),
        syncModules = listOf(SyncModule("收益结算", SyncStatus.FAILED, "请求失败", 42)),
    )

    @Test
    fun portfolioCodecRoundTripsAndFillsItsDocumentedDefaults() {
        assertEquals(portfolio, PortfolioCodec.decode(PortfolioCodec.encode(portfolio)))
        // Missing platform, status, available, settlement and ranks fields take defaults, an
        // unknown status name reads as PARTIAL, and the bare 7 in works is skipped, leaving one
        // work.
        val sparse = PortfolioCodec.decode(
            """{"syncedAt":1,"user":{"nickname":"n","level":1,"onSaleItemCount":0,"income":"0"},
               "works":[{"id":"w","name":"n","category":"c","price":"p","lastUpdated":"l",
                 "snapshots":[{"day":"2026-12-01","downloads":1,"buyers":0,"revenue":0,"activeUsers":0,"refundRate":0}]}, 7],
               "syncModules":[{"name":"m","status":"RENAMED"}]}""",
        )
        val work = sparse.works.single()
        assertEquals("pe" to "", work.platform to work.status)
        assertEquals(true, work.snapshots.single().available)
        assertEquals(SyncStatus.PARTIAL, sparse.syncModules.single().status)
        assertNull(sparse.settlement)
        assertEquals(emptyList<RankEntry>(), sparse.ranks)
        val withoutHeat = JSONObject(PortfolioCodec.encode(portfolio)).apply { getJSONArray("ranks").getJSONObject(0).remove("heat") }
        val heatless = PortfolioCodec.decode(withoutHeat.toString())
        assertEquals(0.0, heatless.ranks.single().heat, 0.0)
        assertEquals(heatless, PortfolioCodec.decode(PortfolioCodec.encode(heatless)))
        // A missing user or works entry is an error, not a default.
        assertEquals(JSONException::class.java, runCatching { PortfolioCodec.decode("""{"syncedAt":1}""") }.exceptionOrNull()!!.javaClass)
    }

    @Test
    fun workspaceCodecRoundTripsAndSkipsWhatItCannotRead() {
        val workspace = WorkspaceState(
            listOf(BusinessGoal("月下载", 5000, "2027-01-31")),
            listOf(UpdateTask("t1", "w1", "修复", "2027-01-10", true)),
            listOf(TrackedCompetitor("r-1", "末地要塞")),
        )
        assertEquals(workspace, WorkspaceCodec.decode(WorkspaceCodec.encode(workspace)))
        // An empty goal object gets empty and zero fields, while the string "x" is skipped.
        assertEquals(WorkspaceState(goals = listOf(BusinessGoal("", 0, ""))), WorkspaceCodec.decode("""{"goals":[{}, "x"]}"""))
        assertEquals(JSONException::class.java, runCatching { WorkspaceCodec.decode("[]") }.exceptionOrNull()!!.javaClass)
    }

    @Test
    fun changesPercentagesNetIncomeAndCsvCells() {
        // From 0 to 0 is 0, a rise from 0 to 5 counts as 100, and a fall from 100 to 50 is -50.
        assertEquals(listOf(0.0, 100.0, -50.0), listOf(percentChange(0, 0), percentChange(5, 0), percentChange(50, 100)))
        // -0.04 rounds to 0.0 and loses its sign, so it shows as "0.0%".
        assertEquals(listOf("+12.3%", "0.0%", "-12.3%"), listOf(12.34, -0.04, -12.34).map { it.asSignedPercent() })
        // Net is gross minus the three deductions, held at zero: 100-60-30-30 gives 0, and the
        // fixture's 100-10-2-1 gives 87.
        assertEquals(0.0, IncomeRecord("i", "pe", "m", "s", 100.0, 60.0, 30.0, 30.0).actualNetRmb, 0.0)
        assertEquals(87.0, portfolio.incomeRecords.single().actualNetRmb, 1e-9)
        // A cell is quoted, inner quotes are doubled, and the newline stays inside the quotes.
        assertEquals("\"a,\"\"b\"\"\nc\"", ReportExporter.csvCell("a,\"b\"\nc"))
    }
}
