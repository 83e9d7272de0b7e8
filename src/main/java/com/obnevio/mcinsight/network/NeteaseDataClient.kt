/*
 * Pulls account details, work lists, 90 days of per-work daily figures, rank lists and income
 * bills from the data API and folds them into one PortfolioSyncResult. fetchPortfolio runs every
 * step in order: it seeds SessionCookies, whose interceptor adds the cookies to each request and
 * takes in Set-Cookie replies, then calls the private fetchers and finally reads the cookies back.
 * Every reply passes through requireApiData, so a rejected status becomes an exception. Most
 * failures become text in one warnings list plus an empty result, SessionExpiredException is
 * rethrown to end the sync, and the warning wording later sets each SyncModule status.
 */
package com.obnevio.mcinsight.network

import com.obnevio.mcinsight.data.DailySnapshot
import com.obnevio.mcinsight.data.IncomeRecord
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.data.RankEntry
import com.obnevio.mcinsight.data.SyncModule
import com.obnevio.mcinsight.data.SyncStatus
import com.obnevio.mcinsight.data.UserProfile
import com.obnevio.mcinsight.data.WorkPerformance
import com.obnevio.mcinsight.domain.BusinessEngine
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a field as Int whatever its JSON type: numbers are truncated, numeric strings go through
 * Double first, so "12.7" gives 12, and a missing, null or non-numeric value gives 0.
 */
internal fun JSONObject.intValue(key: String): Int = when (val value = opt(key)) {
    is Number -> value.toInt()
    else -> value?.toString()?.toDoubleOrNull()?.toInt() ?: 0
}

/**
 * Same parsing as intValue without truncation, so "0.035" gives 0.035 and anything unreadable
 * gives 0.0.
 */
internal fun JSONObject.doubleValue(key: String): Double = when (val value = opt(key)) {
    is Number -> value.toDouble()
    else -> value?.toString()?.toDoubleOrNull() ?: 0.0
}

class NeteaseDataClient {
    /**
     * One cookie store for every request this instance makes; fetchPortfolio clears and reseeds it
     * at its start, so cookies from an earlier sync do not carry over.
     */
    private val sessionCookies = SessionCookies()
    /**
     * Built from the shared timeouts with the cookie interceptor added, so the calls below send
     * the session cookies without passing a header themselves.
     */
    private val client = defaultHttpClient().newBuilder()
        .addInterceptor(sessionCookies)
        .build()

    suspend fun fetchPortfolio(cookieHeader: String): PortfolioSyncResult = withContext(Dispatchers.IO) {
        // A header without '=' is taken as the bare session value, so "abc" becomes
        // "NTES_SESS=abc"; a full header such as "a=1; b=2" is split as it is.
        sessionCookies.replace(
            if (cookieHeader.contains('=')) cookieHeader else "NTES_SESS=$cookieHeader",
        )
        val warnings = mutableListOf<String>()
        // Not wrapped in a try, so any failure here, expired session or not, aborts the whole sync
        // before anything else is requested.
        val me = client.getJson("${BASE_URL}users/me").requireApiData("账号信息").asObject()
        val user = UserProfile(
            nickname = me.optString("nickname").ifBlank { "网易开发者" },
            level = me.intValue("level"),
            onSaleItemCount = me.intValue("onsale_item_count"),
            income = me.optString("income").ifBlank { "0" },
        )
        // A failing platform only adds a warning and an empty list, so the other list still
        // arrives; the expired-session catch comes first so that exception escapes the broad
        // Exception catch.
        val works = listOf("pe", "comp").flatMap { platform ->
            try {
                fetchWorks(platform)
            } catch (expired: SessionExpiredException) {
                throw expired
            } catch (error: Exception) {
                warnings += "${if (platform == "pe") "手游" else "端游"}作品：${error.message}"
                emptyList()
            }
        }
        val lobbyWorks = try {
            fetchLobbyWorks()
        } catch (expired: SessionExpiredException) {
            throw expired
        } catch (error: Exception) {
            warnings += "联机大厅作品：${error.message}"
            emptyList()
        }
        val rawWorks = works + lobbyWorks

        // The history ends yesterday and dates runs oldest first: index 0 is end minus 89 days and
        // index 89 is end itself.
        val end = LocalDate.now().minusDays(1)
        val dates = (HISTORY_DAYS - 1 downTo 0).map { end.minusDays(it.toLong()) }
        val formatter = DateTimeFormatter.BASIC_ISO_DATE
        // Collected rows keyed by platform, work id and the server's dateid text; a repeated key
        // keeps the last row read.
        val successful = linkedMapOf<Triple<String, String, String>, DailySnapshot>()

        // Requests go per platform, per batch of at most 5 listed works and per 30-day window, so
        // 12 listed pe works make 3 batches times 3 windows, 9 calls; works marked NOT_ONLINE are
        // never requested but still get zero snapshots below.
        rawWorks.groupBy { it.platform }.forEach { (platform, platformWorks) ->
            platformWorks.filter { it.lastUpdated != NOT_ONLINE }.chunked(MAX_ANALYSIS_ITEMS).forEach { batch ->
                dates.chunked(MAX_ANALYSIS_DAYS).forEach { window ->
                    val data = try {
                        listOf(requestDayData(platform, batch, window, formatter))
                    } catch (expired: SessionExpiredException) {
                        throw expired
                    } catch (batchError: Exception) {
                        // A rejected batch is retried one work at a time
                        if (batch.size > 1 && batchError.message.orEmpty().contains("params error", ignoreCase = true)) {
                            batch.mapNotNull { work ->
                                try {
                                    requestDayData(platform, listOf(work), window, formatter)
                                } catch (expired: SessionExpiredException) {
                                    throw expired
                                } catch (workError: Exception) {
                                    // Per-work warnings contain 日数据, which is what marks the
                                    // 90-day module PARTIAL.
                                    warnings += "${platformLabel(platform)}作品 ${work.id} 日数据：${workError.message}"
                                    null
                                }
                            }
                        } else {
                            // A NeteaseApiException message carries the requestDayData label,
                            // which contains 日数据; a message without it, such as an HTTP failure,
                            // does not by itself change that module's status.
                            warnings += batchError.message ?: "${platformLabel(platform)}日数据请求失败"
                            emptyList()
                        }
                    }
                    data.forEach { part ->
                        for (index in 0 until part.length()) {
                            // Entries that are not objects, or that lack an id or a date, are
                            // skipped instead of failing the window.
                            val item = part.optJSONObject(index) ?: continue
                            val id = item.optString("iid")
                            val date = item.optString("dateid")
                            if (id.isBlank() || date.isBlank()) continue
                            // Counts and revenue go through intValue, so non-numeric fields become
                            // 0; refund_rate is scaled by 100, e.g. 0.035 becomes 3.5.
                            successful[Triple(platform, id, date)] = DailySnapshot(
                                day = formatDay(date),
                                downloads = item.intValue("download_num"),
                                buyers = item.intValue("cnt_buy"),
                                revenue = item.intValue("diamond"),
                                activeUsers = item.intValue("DAU"),
                                refundRate = item.doubleValue("refund_rate") * 100,
                            )
                        }
                    }
                }
            }
        }

        // Every work gets exactly one snapshot per date, in order; the lookup formats each date as
        // yyyyMMdd, so it only finds rows whose dateid uses that form, and each miss falls back to
        // an all-zero snapshot dated in ISO form with false as its last argument.
        val portfolioWorks = rawWorks.map { work ->
            val daily = dates.map { day ->
                successful[Triple(work.platform, work.id, day.format(formatter))]
                    ?: DailySnapshot(day.toString(), 0, 0, 0, 0, 0.0, false)
            }
            work.copy(snapshots = daily)
        }
        // Built before ranks and income so the settlement estimate reads the works with their
        // filled snapshots.
        val portfolioBase = PortfolioData(user, portfolioWorks, System.currentTimeMillis())

        // runCatching also catches the SessionExpiredException the helpers rethrow, so here an
        // expired session ends as a FAILED module with a warning instead of aborting the sync.
        val rankResult = runCatching { fetchRankLists(warnings) }
        val incomeResult = runCatching { fetchIncomeRecords(warnings) }
        if (rankResult.isFailure) {
            rankResult.exceptionOrNull()?.message?.let { warnings += "榜单：$it" }
        }
        if (incomeResult.isFailure) {
            incomeResult.exceptionOrNull()?.message?.let { warnings += "结算账单：$it" }
        }
        val now = System.currentTimeMillis()
        val ranks = rankResult.getOrDefault(emptyList())
        val incomes = incomeResult.getOrDefault(emptyList())
        // Estimated from the works alone; the income bills fetched above are stored beside it, not
        // passed in.
        val settlement = BusinessEngine.estimateSettlement(portfolioBase.works)
        // The first module is always SUCCESS, since a users/me failure has already thrown and
        // work-list failures show only as warnings.
        val modules = listOf(
            SyncModule("账号与作品", SyncStatus.SUCCESS, "${portfolioBase.works.size} 个作品", now),
            SyncModule(
                "90 天经营数据",
                if (warnings.any { it.contains("日数据") }) SyncStatus.PARTIAL else SyncStatus.SUCCESS,
                "已同步至 $end",
                now,
            ),
            SyncModule(
                "资源中心榜单",
                when {
                    // Per-list warnings start with "榜单 " and a space, unlike the "榜单：" text added
                    // for a thrown failure: no entries with such a warning is FAILED, some lists
                    // failing while others return entries is PARTIAL, and lists that succeed but
                    // return nothing still count as SUCCESS.
                    rankResult.isFailure -> SyncStatus.FAILED
                    ranks.isEmpty() && warnings.any { it.startsWith("榜单 ") } -> SyncStatus.FAILED
                    warnings.any { it.startsWith("榜单 ") } -> SyncStatus.PARTIAL
                    else -> SyncStatus.SUCCESS
                },
                rankResult.exceptionOrNull()?.let { it.message ?: "请求失败" } ?: "${ranks.size} 条榜单数据",
                now,
            ),
            SyncModule(
                "收益结算",
                when {
                    // Same rule keyed on the "收益账单 " prefix: both platforms failing, or one
                    // failing while the other returns no bills, is FAILED; otherwise a failure
                    // gives PARTIAL.
                    incomeResult.isFailure -> SyncStatus.FAILED
                    incomes.isEmpty() && warnings.any { it.startsWith("收益账单 ") } -> SyncStatus.FAILED
                    warnings.any { it.startsWith("收益账单 ") } -> SyncStatus.PARTIAL
                    else -> SyncStatus.SUCCESS
                },
                incomeResult.exceptionOrNull()?.let { it.message ?: "请求失败" } ?: "${incomes.size} 条网易账单",
                now,
            ),
        )
        // Warnings are deduplicated, and cookieHeader holds the session cookies with any
        // Set-Cookie updates received during the sync, for the caller to keep.
        PortfolioSyncResult(
            portfolio = portfolioBase.copy(
                ranks = ranks,
                settlement = settlement,
                incomeRecords = incomes,
                syncModules = modules,
            ),
            warnings = warnings.distinct(),
            cookieHeader = sessionCookies.headerValue(),
        )
    }

    private fun fetchWorks(platform: String): List<WorkPerformance> {
        val url = "${BASE_URL}items/categories/$platform".toHttpUrl().newBuilder()
            .addQueryParameter("start", "0")
            .addQueryParameter("span", Int.MAX_VALUE.toString())
            .build()
        val data = client.getJson(url.toString()).requireApiData(
            if (platform == "pe") "手游作品" else "端游作品",
        ).asObject()
        // A missing item array means no works rather than an error; entries without item_id are
        // dropped.
        val itemArray = data.optJSONArray("item") ?: return emptyList()
        return buildList {
            for (index in 0 until itemArray.length()) {
                val item = itemArray.optJSONObject(index) ?: continue
                val id = item.optString("item_id")
                if (id.isBlank()) continue
                // A blank or UNKNOWN online_time marks the work NOT_ONLINE, which later keeps it
                // out of the daily-data requests.
                val onlineTime = item.optString("online_time").takeIf { it.isNotBlank() && it != "UNKNOWN" }
                val price = item.intValue("price")
                // point maps to the 绿宝石 label, and diamond or any unrecognised type with a
                // positive price to the 钻石 label; a zero or missing price shows the unit alone, or
                // 价格未知 for unrecognised types.
                val priceText = when (item.optString("price_type")) {
                    "free" -> "免费"
                    "point" -> if (price > 0) "$price 绿宝石" else "绿宝石"
                    "diamond" -> if (price > 0) "$price 钻石" else "钻石"
                    else -> if (price > 0) "$price 钻石" else "价格未知"
                }
                // When status is blank the raw item_real_status number is shown, e.g. 3 gives "状态
                // 3", and 0 if that field is missing too.
                add(
                    WorkPerformance(
                        id = id,
                        name = item.optString("item_name").ifBlank { "未命名作品" },
                        category = if (platform == "pe") "手游作品" else "端游作品",
                        price = priceText,
                        lastUpdated = onlineTime?.let { "$it 上架" } ?: NOT_ONLINE,
                        snapshots = emptyList(),
                        platform = platform,
                        status = item.optString("status").ifBlank { "状态 ${item.intValue("item_real_status")}" },
                    ),
                )
            }
        }
    }

    /**
     * Fetches one window of daily rows for a batch of works; dates must be non-empty and
     * ascending, since first and last become start_date and end_date, and the ids are sent
     * comma-joined, e.g. "a,b,c".
     */
    private fun requestDayData(
        platform: String,
        works: List<WorkPerformance>,
        dates: List<LocalDate>,
        formatter: DateTimeFormatter,
    ): JSONArray {
        // pe_lobby exists only inside this client: the request sends pe with the goods endpoint,
        // mc_type=1 and no rank data, while other platforms send their own name.
        val isLobby = platform == "pe_lobby"
        val apiPlatform = if (isLobby) "pe" else platform
        val path = if (isLobby) "data_analysis/goods/day_detail/" else "data_analysis/day_detail/"
        val url = "$BASE_URL$path".toHttpUrl().newBuilder()
            .addQueryParameter("platform", apiPlatform)
            .addQueryParameter("category", apiPlatform)
            .addQueryParameter("start_date", dates.first().format(formatter))
            .addQueryParameter("end_date", dates.last().format(formatter))
            .addQueryParameter("item_list_str", works.joinToString(",") { it.id })
            .addQueryParameter("sort", "dateid")
            .addQueryParameter("order", "ASC")
            .addQueryParameter("start", "0")
            .addQueryParameter("span", Int.MAX_VALUE.toString())
            .addQueryParameter("is_need_us_rank_data", (!isLobby).toString())
        if (isLobby) url.addQueryParameter("mc_type", "1")
        // The label names platform and window for error messages; a reply without a data array
        // yields an empty array, so that window adds no rows.
        return client.getJson(url.build().toString()).requireApiData(
            "${platformLabel(platform)}日数据 ${dates.first()}~${dates.last()}",
        )
            .asObject()
            .optJSONArray("data") ?: JSONArray()
    }

    /**
     * Lobby goods come from one summary page; every entry gets fixed category, price and listed
     * labels, so none is ever filtered out as NOT_ONLINE.
     */
    private fun fetchLobbyWorks(): List<WorkPerformance> {
        val url = "${BASE_URL}goods/pe/summary".toHttpUrl().newBuilder()
            .addQueryParameter("start", "0")
            .addQueryParameter("span", Int.MAX_VALUE.toString())
            .build()
        val items = client.getJson(url.toString()).requireApiData("联机大厅作品")
            .asObject()
            .optJSONArray("items") ?: return emptyList()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val id = item.optString("item_id")
                if (id.isBlank()) continue
                add(
                    WorkPerformance(
                        id = id,
                        name = item.optString("item_name").ifBlank { "未命名大厅商品" },
                        category = "手游联机大厅",
                        price = "以商品配置为准",
                        lastUpdated = "已上架",
                        snapshots = emptyList(),
                        platform = "pe_lobby",
                        status = "已上架",
                    ),
                )
            }
        }
    }

    /**
     * Fetches six rank lists of up to 20 entries each, so at most 120 entries; a failing list adds
     * a "榜单 " warning and contributes nothing, while an expired session is rethrown.
     */
    private fun fetchRankLists(warnings: MutableList<String>): List<RankEntry> {
        data class Spec(
            val label: String,
            val endpoint: String,
            val type: String,
            val firstType: Int,
            val kind: Int,
        )
        // kind picks how an entry is read: 1 for us_rank_list score ranks, 2 for hot-search terms
        // without an item id, 3 for the rank_list lists.
        val specs = listOf(
            Spec("手游热门飙升榜", "us_rank_list", "pe_hot", 2, 1),
            Spec("热搜榜", "us_rank_list", "hot_search", 0, 2),
            Spec("手游免费榜", "rank_list", "pe_download", 2, 3),
            Spec("手游畅销榜", "rank_list", "pe_sell", 2, 3),
            Spec("端游下载榜", "rank_list", "pc_download", 3, 3),
            Spec("端游好评榜", "rank_list", "pc_like", 3, 3),
        )
        return specs.flatMap { spec ->
            try {
                val url = "${BASE_URL}square/${spec.endpoint}/".toHttpUrl().newBuilder()
                    .addQueryParameter("type", spec.type)
                    .addQueryParameter("start", "0")
                    .addQueryParameter("span", "20")
                    .addQueryParameter("first_type", spec.firstType.toString())
                    .build()
                val data = client.getJson(url.toString()).requireApiData(spec.label).asObject().optJSONArray("data")
                    ?: JSONArray()
                buildList {
                    for (index in 0 until data.length()) {
                        val item = data.optJSONObject(index) ?: continue
                        // Kind 3 passes no heat and takes the server's rank_change with its sign
                        // flipped, e.g. 2 becomes -2.
                        add(
                            when (spec.kind) {
                                // For kinds 1 and 2 the change is last_rank minus the current
                                // rank, e.g. last 8 and now 5 gives +3; a negative last_rank gives
                                // 0.
                                1 -> RankEntry(
                                    listType = spec.label,
                                    rank = item.intValue("score_rank"),
                                    name = item.optString("res_name"),
                                    itemId = item.optString("iid"),
                                    rankChange = item.intValue("last_rank").let { if (it < 0) 0 else it - item.intValue("score_rank") },
                                    heat = item.doubleValue("star_adjusted"),
                                )
                                2 -> RankEntry(
                                    listType = spec.label,
                                    rank = item.intValue("rank"),
                                    name = item.optString("content"),
                                    rankChange = item.intValue("last_rank").let { if (it < 0) 0 else it - item.intValue("rank") },
                                    heat = item.doubleValue("hot_search_value"),
                                )
                                else -> RankEntry(
                                    listType = spec.label,
                                    rank = item.intValue("rank"),
                                    name = item.optString("item_name"),
                                    itemId = item.optString("item_id"),
                                    rankChange = -item.intValue("rank_change"),
                                )
                            },
                        )
                    }
                }
            } catch (expired: SessionExpiredException) {
                throw expired
            } catch (error: Exception) {
                warnings += "榜单 ${spec.label}：${error.message}"
                emptyList()
            }
        }
    }

    /**
     * Bills for the pe and pc platforms; each failing platform adds a "收益账单 " warning, which the
     * income module status reads, and returns nothing.
     */
    private fun fetchIncomeRecords(warnings: MutableList<String>): List<IncomeRecord> =
        listOf("pe", "pc").flatMap { platform ->
            try {
                val url = "${BASE_URL}incomes".toHttpUrl().newBuilder()
                    .addQueryParameter("platform", platform)
                    .build()
                val incomes = client.getJson(url.toString()).requireApiData("${if (platform == "pe") "手游" else "端游"}收益账单")
                    .asObject()
                    .optJSONArray("incomes") ?: JSONArray()
                buildList {
                    for (index in 0 until incomes.length()) {
                        val item = incomes.optJSONObject(index) ?: continue
                        add(
                            IncomeRecord(
                                id = item.optString("_id"),
                                platform = platform,
                                dataMonth = item.optString("data_month"),
                                status = incomeStatus(item.optString("status")),
                                incomeRmb = item.doubleValue("income"),
                                taxRmb = item.doubleValue("tax"),
                                techServiceFeeRmb = item.doubleValue("tech_service_fee"),
                                usageFeeRmb = item.doubleValue("total_usage_price"),
                            ),
                        )
                    }
                }
            } catch (expired: SessionExpiredException) {
                throw expired
            } catch (error: Exception) {
                warnings += "收益账单 ${if (platform == "pe") "手游" else "端游"}：${error.message}"
                emptyList()
            }
        }

    /**
     * Known status codes get display text; an unknown code is shown raw and a blank one as 未知.
     */
    private fun incomeStatus(value: String): String = when (value) {
        "applying" -> "结算中"
        "pay_success" -> "已打款"
        "pay_fail" -> "打款失败"
        "fail" -> "结算失败"
        "need_modify" -> "结算信息待更正"
        "init" -> "未结算"
        else -> value.ifBlank { "未知" }
    }

    private fun platformLabel(platform: String): String =
        if (platform == "pe") "手游" else if (platform == "pe_lobby") "联机大厅" else "端游"

    /**
     * Turns yyyyMMdd into ISO yyyy-MM-dd and keeps the text unchanged when it does not parse.
     */
    private fun formatDay(value: String): String =
        runCatching { LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).toString() }.getOrElse { value }

    /**
     * BASE_URL is a getter, so the system property is read again each time a URL is built.
     */
    companion object {
        /** The data API; the JVM property mcinsight.data.url points it elsewhere (the stand-in in stubs/). */
        private val BASE_URL: String get() = System.getProperty("mcinsight.data.url", "https://mc-launcher.webapp.163.com/")
        /**
         * 90 days split into 30-day windows gives exactly three requests per batch.
         */
        private const val HISTORY_DAYS = 90
        private const val MAX_ANALYSIS_DAYS = 30
        private const val MAX_ANALYSIS_ITEMS = 5
        /**
         * Stored in lastUpdated for works without a usable online time and compared by equality to
         * skip them in the daily loop.
         */
        private const val NOT_ONLINE = "尚未上架"
    }
}
