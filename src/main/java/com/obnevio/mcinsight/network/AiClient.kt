/*
 * Builds Chinese-language prompts from locally computed work diagnoses, posts them to a
 * chat-completions endpoint and returns the reply text. Both analyze and ask run every work
 * through InsightEngine.diagnose, format the rounded changes into a prompt and hand it to request,
 * while test sends a fixed prompt. ask also scrubs the user's question before embedding it.
 * request validates the config, moves to the IO dispatcher, posts JSON and pulls out the first
 * choice's message content.
 */
package com.obnevio.mcinsight.network

import com.obnevio.mcinsight.data.AiConfig
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.domain.InsightEngine
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AiClient {
    /**
     * One HTTP client instance serves every request made through this object.
     */
    private val client = defaultHttpClient()

    /**
     * Sends a fixed short prompt, so a non-blank reply shows that the config and endpoint answer.
     */
    suspend fun test(config: AiConfig): String = request(config, "只回复：连接成功。")

    suspend fun analyze(config: AiConfig, portfolio: PortfolioData): String {
        val diagnoses = portfolio.works.map { InsightEngine.diagnose(it) }
        val prompt = buildString {
            append("你是 Minecraft 内容开发者经营分析助手。以下均为本地规则引擎计算后的匿名汇总，")
            append("请用简体中文给出不超过 220 字的经营解读和三条可执行建议。不要虚构原因，推断必须标注‘可能’。\n")
            append("统计周期：最近14天，作品数：${portfolio.works.size}\n")
            diagnoses.forEachIndexed { index, item ->
                append("作品${index + 1}: 平台=${item.work.platform}, 下载变化=${"%.1f".format(item.downloadChange)}%, ")
                append("收益变化=${"%.1f".format(item.revenueChange)}%, 活跃变化=${"%.1f".format(item.activeChange)}%, ")
                append("退款率=${"%.2f".format(item.currentRefundRate)}%\n")
            }
        }
        return request(config, prompt)
    }

    suspend fun ask(config: AiConfig, portfolio: PortfolioData, question: String): String {
        // A blank or whitespace-only question throws IllegalArgumentException before any diagnosis
        // or network call.
        require(question.isNotBlank()) { "请输入问题" }
        val diagnoses = portfolio.works.map { InsightEngine.diagnose(it) }
        // Strip work names, e-mail addresses and credential-like text before sending the question out
        val safeQuestion = portfolio.works.fold(question) { text, work ->
            if (work.name.isNotBlank()) text.replace(work.name, "某作品", ignoreCase = true) else text
        }.replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "[邮箱已移除]")
            .replace(Regex("(?i)(NTES_SESS|cookie|password|密码)\\s*[:=：]?\\s*\\S+"), "[敏感内容已移除]")
        val prompt = buildString {
            append("你是 Minecraft 内容开发者经营数据助手。仅依据下面的匿名汇总回答，不得猜测未提供的数据；")
            // The question is scrubbed first and then cut to its first 500 characters.
            append("不超过 300 字，简体中文。\n用户问题：${safeQuestion.take(500)}\n")
            append("作品数=${diagnoses.size}，统计窗口=最近90天（部分日期可能缺失）\n")
            diagnoses.forEachIndexed { index, item ->
                append("作品${index + 1}: 平台=${item.work.platform},")
                append("下载变化=${"%.1f".format(item.downloadChange)}%,购买变化=${"%.1f".format(item.buyerChange)}%,")
                append("收益变化=${"%.1f".format(item.revenueChange)}%,活跃变化=${"%.1f".format(item.activeChange)}%,")
                append("退款率=${"%.2f".format(item.currentRefundRate)}%\n")
            }
            // The settlement totals are appended only when portfolio.settlement is non-null.
            portfolio.settlement?.let {
                append("结算周期钻石=${"%.0f".format(it.totalDiamonds)},预估税前人民币=${"%.2f".format(it.preTaxRmb)},")
                append("预估税后人民币=${"%.2f".format(it.estimatedNetRmb)}\n")
            }
        }
        return request(config, prompt)
    }

    private suspend fun request(config: AiConfig, prompt: String): String = withContext(Dispatchers.IO) {
        // Because this check runs inside request, an incomplete config throws
        // IllegalArgumentException from test, analyze and ask alike.
        require(config.enabled && config.isComplete) { "请先完整配置 AI 提供商、Key、模型和 HTTPS 接口地址" }
        val body = JSONObject()
            .put("model", config.model)
            .put("temperature", 0.2)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        // Trailing slashes are trimmed so that a base URL ending in /v1/ does not produce a double
        // slash before chat/completions.
        val url = config.baseUrl.trimEnd('/') + "/chat/completions"
        val output = client.postJson(url, body, config.apiKey)
        // Reads choices[0].message.content, and a missing level or blank text becomes an
        // IOException instead of an empty reply.
        output.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
            ?.optString("content")
            ?.takeIf { it.isNotBlank() }
            ?: throw IOException("AI 接口未返回有效文本")
    }
}
