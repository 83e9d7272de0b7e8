/*
 * Drives NeteaseDataClient and NeteaseLoginClient against a MockWebServer, whose base URL reaches
 * them through system properties. The checks cover both the parsed results and the recorded
 * requests. dataApi plays the whole data service in one dispatcher, with a failing platform
 * category, a refused batch and a failing rank list, so a single sync exercises batching, per-work
 * retries, warnings and partial module states. The login case queues replies in order, so leftover
 * replies carry into the next call. The last case checks the JSON helpers and login messages
 * without a server.
 */
package com.obnevio.mcinsight.network

import com.obnevio.mcinsight.data.SyncStatus
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkRulesTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, which stop
     * shuts down afterwards.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Wraps data in the success envelope the clients expect, with status as the string 200.
     */
    private fun ok(data: Any) = MockResponse().setBody(JSONObject().put("status", "200").put("data", data).toString())

    /**
     * An error envelope with status and msg but no data. The values are interpolated raw, so msg
     * must not contain quotes.
     */
    private fun failed(status: String, msg: String) = MockResponse().setBody("""{"status":"$status","msg":"$msg"}""")

    /** A data API whose batch with the work "bad" is refused as "params error", like one with a work it cannot serve. */
    private fun dataApi(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        // Six pe works in listing order, plus off, whose online time is UNKNOWN. off never appears
        // in a day_detail batch yet still ends up with 90 snapshots.
        val works = JSONArray(listOf("p1", "p2", "p3", "p4", "bad", "p6").map { JSONObject().put("item_id", it).put("online_time", "2025-01-01") })
            .put(JSONObject().put("item_id", "off").put("online_time", "UNKNOWN"))
        val rank = JSONObject().put("rank", 1).put("item_name", "末地要塞").put("item_id", "r-1").put("rank_change", 2)
        // Paths are compared with trailing slashes removed, and anything unrouted gets HTTP 404.
        // The account call rotates the session cookie, which later requests must send.
        return when (url.encodedPath.trimEnd('/')) {
            "/users/me" -> ok(JSONObject().put("nickname", "方块工坊")).addHeader("Set-Cookie", "NTES_SESS=rotated")
            "/items/categories/pe" -> ok(JSONObject().put("item", works))
            "/items/categories/comp" -> failed("500", "boom")
            "/goods/pe/summary" -> ok(JSONObject())
            "/data_analysis/day_detail" -> {
                // The whole batch is refused if it holds bad. Otherwise there is one row per
                // requested id, dated at the window's end_date, with downloads as the string 3.9
                // and refund_rate as a fraction.
                val ids = url.queryParameter("item_list_str")!!.split(",")
                if ("bad" in ids) failed("400", "params error")
                else ok(JSONObject().put("data", JSONArray(ids.map {
                    JSONObject().put("iid", it).put("dateid", url.queryParameter("end_date")).put("download_num", "3.9").put("refund_rate", 0.02)
                })))
            }
            "/square/us_rank_list" -> ok(JSONObject().put("data", JSONArray().put(
                if (url.queryParameter("type") == "pe_hot") JSONObject().put("score_rank", 5).put("res_name", "热门").put("iid", "r-2").put("last_rank", 8).put("star_adjusted", "4.5")
                else JSONObject().put("rank", 2).put("content", "生存").put("last_rank", -1),
            )))
            "/square/rank_list" -> if (url.queryParameter("type") == "pc_like") failed("500", "down") else ok(JSONObject().put("data", JSONArray().put(rank)))
            "/incomes" -> ok(JSONObject().put("incomes", JSONArray().put(JSONObject().put("_id", "i1").put("status", "pay_success").put("income", "100"))))
            else -> MockResponse().setResponseCode(404)
        }
    }

    @Test
    fun fetchPortfolioBatchesRetriesRefusedBatchesPerWorkAndReportsEachModule() {
        // A dispatcher is used instead of queued replies because the number and order of requests
        // depend on the client's batching.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = dataApi(request)
        }
        System.setProperty("mcinsight.data.url", server.url("/").toString())
        // Passes a bare value. The first request must send it prefixed as NTES_SESS, and the last
        // must use the rotated value.
        val result = runBlocking { NeteaseDataClient().fetchPortfolio("abc") }
        // requestCount covers every request so far, so this drains them in arrival order.
        val requests = (1..server.requestCount).map { server.takeRequest() }
        assertEquals("NTES_SESS=abc", requests.first().getHeader("Cookie"))
        assertEquals("NTES_SESS=rotated", requests.last().getHeader("Cookie"))
        assertEquals("NTES_SESS=rotated", result.cookieHeader)

        // Three 30-day windows: the batch of five is refused and retried one work at a time, the sixth work goes alone.
        val dayRequests = requests.filter { it.path!!.contains("day_detail") }
        // Each window makes 1 refused batch, 5 single retries and 1 batch for p6, so 7 × 3 windows
        // = 21.
        assertEquals(3 * (1 + 5 + 1), dayRequests.size)
        assertTrue(dayRequests.all { it.requestUrl!!.queryParameter("item_list_str")!!.split(",").size <= 5 })

        val portfolio = result.portfolio
        assertEquals(listOf("p1", "p2", "p3", "p4", "bad", "p6", "off"), portfolio.works.map { it.id })
        assertTrue(portfolio.works.all { it.snapshots.size == 90 })
        val yesterday = portfolio.works[0].snapshots.last()
        // The last snapshot is yesterday's. Its 3.9 downloads truncate to 3, and the 0.02 refund
        // rate reads as 2.0.
        assertEquals(listOf(LocalDate.now().minusDays(1).toString(), "3", "2.0", "true"), listOf(yesterday.day, "${yesterday.downloads}", "${yesterday.refundRate}", "${yesterday.available}"))
        // Every single-work retry for bad is refused too, so all 90 of its days stay unavailable,
        // with one warning per window carrying the server's message.
        assertTrue(portfolio.works.single { it.id == "bad" }.snapshots.none { it.available })
        assertEquals(3, result.warnings.count { it.startsWith("手游作品 bad 日数据：") && it.endsWith("params error") })
        assertTrue("端游作品：端游作品 请求失败（status=500）：boom" in result.warnings)
        assertTrue(result.warnings.any { it.startsWith("榜单 端游好评榜：") })

        // pe_hot moves from last_rank 8 to rank 5, a change of 3. A last_rank of -1 gives 0, and
        // the rank list's rank_change of 2 is expected as -2.
        assertEquals(listOf(3, 0, -2), portfolio.ranks.map { it.rankChange }.distinct())
        assertEquals(4.5, portfolio.ranks.first().heat, 0.0)
        assertEquals(listOf("已打款", "已打款"), portfolio.incomeRecords.map { it.status })
        // Partial failures leave modules PARTIAL instead of failing the whole sync.
        assertEquals(
            listOf(SyncStatus.SUCCESS, SyncStatus.PARTIAL, SyncStatus.PARTIAL, SyncStatus.SUCCESS),
            portfolio.syncModules.map { it.status },
        )
    }

    @Test
    fun anExpiredSessionAbortsTheSync() {
        // The very first reply has status no_login, which must abort the sync with
        // SessionExpiredException.
        server.enqueue(failed("no_login", ""))
        System.setProperty("mcinsight.data.url", server.url("/").toString())
        val error = runCatching { runBlocking { NeteaseDataClient().fetchPortfolio("NTES_SESS=old; P=1") } }.exceptionOrNull()
        assertTrue(error is SessionExpiredException)
        // A header that already names NTES_SESS is sent unchanged, extra cookies included.
        assertEquals("NTES_SESS=old; P=1", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun loginRetriesTheSecurityCodesAndReturnsTheCollectedCookies() {
        System.setProperty("mcinsight.login.url", server.url("/login").toString())
        fun reply(ret: Int) = MockResponse().setBody("""{"ret":$ret,"dt":"d1"}""")
        // 803 and 806 are retried. P_INFO from the 806 reply and NTES_SESS from the 201 reply are
        // both collected, then joined with NTES_SESS first.
        server.enqueue(reply(803))
        server.enqueue(reply(806).addHeader("Set-Cookie", "P_INFO=x"))
        server.enqueue(reply(201).addHeader("Set-Cookie", "NTES_SESS=token"))
        assertEquals("NTES_SESS=token; P_INFO=x", runBlocking { NeteaseLoginClient().login("dev@example.com", "pw") })
        assertEquals("""{"email":"dev@example.com","password":"pw"}""", server.takeRequest().body.readUtf8())

        repeat(4) { server.enqueue(reply(805)) }
        val refused = runCatching { runBlocking { NeteaseLoginClient().login("dev@example.com", "pw") } }.exceptionOrNull() as NeteaseLoginException
        assertEquals(805 to "安全验证计算失败，正在重试", refused.code to refused.message)
        // Three requests come from the first login and three 805 attempts from the second, after
        // which it gives up with code 805.
        assertEquals(3 + 3, server.requestCount)

        // The fourth 805 is still queued, so this login is refused by it first and retries. It
        // then gets a 201 that sets no NTES_SESS, and fails showing ret and dt.
        server.enqueue(reply(201))
        val noSession = runCatching { runBlocking { NeteaseLoginClient().login("dev@example.com", "pw") } }.exceptionOrNull()
        assertEquals("登录失败（ret=201, dt=d1）", noSession!!.message)
    }

    @Test
    fun apiStatusesValuesAndLoginMessages() {
        val data = JSONObject().put("k", 1)
        // The string status ok returns data, and a 201 without data returns JSONObject.NULL
        // instead of failing. 401 means an expired session.
        assertEquals(data, JSONObject().put("status", "ok").put("data", data).requireApiData("e"))
        assertEquals(JSONObject.NULL, JSONObject().put("status", 201).requireApiData("e"))
        assertTrue(runCatching { JSONObject().put("status", 401).requireApiData("e") }.exceptionOrNull() is SessionExpiredException)
        val failure = runCatching { JSONObject().put("msg", "").requireApiData("账号信息") }.exceptionOrNull()
        // A missing status shows as 空 and an empty msg as 未返回错误说明, after the caller's label.
        assertEquals("账号信息 请求失败（status=空）：未返回错误说明", failure!!.message)

        val values = JSONObject().put("a", "3.9").put("b", "x").put("c", 2.5)
        // Numeric strings are parsed and truncated, so 3.9 gives 3 and 2.5 gives 2. Unparsable or
        // missing values give 0.
        assertEquals(listOf(3, 0, 0, 2), listOf("a", "b", "missing", "c").map { values.intValue(it) })
        assertEquals(listOf(3.9, 0.0, 2.5), listOf("a", "b", "c").map { values.doubleValue(it) })

        // Known codes map to fixed messages whatever the server says. An unknown code shows the
        // server's text; when that is blank, the message shows ret and dt, leaving out dt when it
        // is empty.
        assertEquals("邮箱或密码错误", loginError(413, "x", "server"))
        assertEquals("登录过于频繁，请稍后再试", loginError(417, "", ""))
        assertEquals("服务器说明", loginError(999, "d", "服务器说明"))
        assertEquals(listOf("登录失败（ret=999, dt=d）", "登录失败（ret=999）"), listOf(loginError(999, "d", " "), loginError(999, "", "")))
    }
}
