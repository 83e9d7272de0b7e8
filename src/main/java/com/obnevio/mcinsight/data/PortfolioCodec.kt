/*
 * Converts a PortfolioData snapshot to and from a JSON string with org.json. encode writes every
 * section: works with their nested daily snapshots, ranks, the optional settlement, income records
 * and sync modules. decode rebuilds the same objects. It is strict about the user block, syncedAt,
 * work identity fields and snapshot numbers, which throw when absent. Lists and most other fields
 * are lenient and fall back to empty, zero or NaN. Private extension helpers handle each nested
 * type, and objects() turns a possibly missing array into a list.
 */
package com.obnevio.mcinsight.data

import org.json.JSONArray
import org.json.JSONObject

object PortfolioCodec {
    /**
     * Sync module status is stored by enum name so decode can map it back with valueOf. A null
     * settlement makes org.json drop the key, which decode reads back as null.
     */
    fun encode(value: PortfolioData): String =
        JSONObject()
            .put("version", 2)
            .put("syncedAt", value.syncedAt)
            .put(
                "user",
                JSONObject()
                    .put("nickname", value.user.nickname)
                    .put("level", value.user.level)
                    .put("onSaleItemCount", value.user.onSaleItemCount)
                    .put("income", value.user.income)
            )
            .put("works", JSONArray().also { array -> value.works.forEach { array.put(it.encodeJson()) } })
            .put("ranks", JSONArray().also { array -> value.ranks.forEach { array.put(JSONObject()
                .put("listType", it.listType).put("rank", it.rank).put("name", it.name)
                .put("itemId", it.itemId).put("rankChange", it.rankChange).put("heat", it.heat)) } })
            .put("settlement", value.settlement?.encodeJson())
            .put("incomeRecords", JSONArray().also { array -> value.incomeRecords.forEach { array.put(JSONObject()
                .put("id", it.id).put("platform", it.platform).put("dataMonth", it.dataMonth)
                .put("status", it.status).put("incomeRmb", it.incomeRmb).put("taxRmb", it.taxRmb)
                .put("techServiceFeeRmb", it.techServiceFeeRmb).put("usageFeeRmb", it.usageFeeRmb)) } })
            .put("syncModules", JSONArray().also { array -> value.syncModules.forEach { array.put(JSONObject()
                .put("name", it.name).put("status", it.status.name).put("detail", it.detail)
                .put("syncedAt", it.syncedAt)) } })
            .toString()

    /**
     * Throws JSONException if raw is not a JSON object, or if user, any of its four fields, or
     * syncedAt is missing.
     */
    fun decode(raw: String): PortfolioData {
        val root = JSONObject(raw)
        val user = root.getJSONObject("user")
        // A missing works, ranks, incomeRecords or syncModules array decodes to an empty list
        // through objects().
        return PortfolioData(
            user = UserProfile(
                nickname = user.getString("nickname"),
                level = user.getInt("level"),
                onSaleItemCount = user.getInt("onSaleItemCount"),
                income = user.getString("income")
            ),
            works = root.optJSONArray("works").objects().map { it.decodeWork() },
            syncedAt = root.getLong("syncedAt"),
            ranks = root.optJSONArray("ranks").objects().map {
                // Absent fields become "" or 0.
                RankEntry(it.optString("listType"), it.optInt("rank"), it.optString("name"), it.optString("itemId"),
                    it.optInt("rankChange"), it.optDouble("heat", 0.0))
            },
            settlement = root.optJSONObject("settlement")?.let {
                // Arguments are positional and must follow the constructor order that encodeJson
                // mirrors. optDouble without a default gives NaN for a missing amount, not 0.
                SettlementSummary(it.optString("startDate"), it.optString("endDate"), it.optDouble("totalDiamonds"),
                    it.optDouble("grossRmb"), it.optDouble("developerShareRmb"), it.optDouble("incentiveRmb"),
                    it.optDouble("preTaxRmb"), it.optDouble("estimatedTaxRmb"), it.optDouble("estimatedNetRmb"),
                    it.optString("completeThrough"))
            },
            incomeRecords = root.optJSONArray("incomeRecords").objects().map {
                // As with settlement, a missing money field becomes NaN and a missing text field
                // becomes "".
                IncomeRecord(it.optString("id"), it.optString("platform"), it.optString("dataMonth"),
                    it.optString("status"), it.optDouble("incomeRmb"), it.optDouble("taxRmb"),
                    it.optDouble("techServiceFeeRmb"), it.optDouble("usageFeeRmb"))
            },
            syncModules = root.optJSONArray("syncModules").objects().map {
                // Unknown status names fall back to PARTIAL
                SyncModule(it.optString("name"), runCatching { SyncStatus.valueOf(it.optString("status")) }.getOrDefault(SyncStatus.PARTIAL),
                    it.optString("detail"), it.optLong("syncedAt"))
            }
        )
    }

    /**
     * Snapshots nest as an array inside each work, encoded one by one with
     * DailySnapshot.encodeJson.
     */
    private fun WorkPerformance.encodeJson(): JSONObject =
        JSONObject()
            .put("id", id).put("name", name).put("category", category).put("price", price)
            .put("lastUpdated", lastUpdated).put("platform", platform).put("status", status)
            .put(
                "snapshots",
                JSONArray().also { array -> snapshots.forEach { array.put(it.encodeJson()) } }
            )

    /**
     * getString throws for any missing identity field. platform falls back to "pe" and status to
     * "" when absent.
     */
    private fun JSONObject.decodeWork(): WorkPerformance =
        WorkPerformance(
            id = getString("id"),
            name = getString("name"),
            category = getString("category"),
            price = getString("price"),
            lastUpdated = getString("lastUpdated"),
            snapshots = optJSONArray("snapshots").objects().map { it.decodeSnapshot() },
            platform = optString("platform", "pe"),
            status = optString("status")
        )

    /**
     * available is always written, so a round trip keeps false values that decode would otherwise
     * default to true.
     */
    private fun DailySnapshot.encodeJson(): JSONObject =
        JSONObject()
            .put("day", day)
            .put("downloads", downloads)
            .put("buyers", buyers)
            .put("revenue", revenue)
            .put("activeUsers", activeUsers)
            .put("refundRate", refundRate)
            .put("available", available)

    private fun SettlementSummary.encodeJson(): JSONObject =
        JSONObject().put("startDate", startDate).put("endDate", endDate).put("totalDiamonds", totalDiamonds)
            .put("grossRmb", grossRmb).put("developerShareRmb", developerShareRmb)
            .put("incentiveRmb", incentiveRmb).put("preTaxRmb", preTaxRmb)
            .put("estimatedTaxRmb", estimatedTaxRmb).put("estimatedNetRmb", estimatedNetRmb)
            .put("completeThrough", completeThrough)

    /**
     * The five counts and rate are required and throw when missing. Only available is optional and
     * defaults to true.
     */
    private fun JSONObject.decodeSnapshot(): DailySnapshot =
        DailySnapshot(
            day = getString("day"),
            downloads = getInt("downloads"),
            buyers = getInt("buyers"),
            revenue = getInt("revenue"),
            activeUsers = getInt("activeUsers"),
            refundRate = getDouble("refundRate"),
            available = optBoolean("available", true)
        )

    /**
     * A null array yields an empty list, so callers can pass optJSONArray results directly.
     */
    private fun JSONArray?.objects(): List<JSONObject> {
        val array = this ?: return emptyList()
        return buildList {
            // Elements that are not JSON objects are skipped silently, e.g. [{...}, 5, {...}]
            // yields two objects.
            repeat(array.length()) { index -> array.optJSONObject(index)?.let { add(it) } }
        }
    }
}
