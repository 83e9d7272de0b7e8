/*
 * Runs AiClient.ask against the TestHost endpoint with a one-work portfolio and reads the masked
 * question back from the answer. The work's title, an e-mail address and a password phrase must
 * each be replaced by a placeholder. A disabled config, a plain-HTTP base URL or a blank key must
 * all fail with the same configuration message, and a blank question fails with its own.
 */
package com.obnevio.mcinsight.network

import com.obnevio.mcinsight.TestHost
import com.obnevio.mcinsight.data.AiConfig
import com.obnevio.mcinsight.data.AiProvider
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.data.UserProfile
import com.obnevio.mcinsight.data.WorkPerformance
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiClientTest {
    @get:Rule
    val host = TestHost()

    @Test
    fun askSendsNoNamesMailsOrSecretsAndRefusesAnIncompleteConfig() {
        val config = AiConfig(true, AiProvider.COMPATIBLE, "sk-standin-key", "standin", TestHost.aiUrl)
        val portfolio = PortfolioData(UserProfile("n", 1, 1, "0"), listOf(WorkPerformance("w", "空岛生存", "c", "p", "l", emptyList())), 0)
        val answer = runBlocking { AiClient().ask(config, portfolio, "空岛生存 dev@example.com password: hunter2 怎么样") }
        assertTrue(answer, answer.contains("关于“某作品 [邮箱已移除] [敏感内容已移除] 怎么样”"))

        for (incomplete in listOf(config.copy(enabled = false), config.copy(baseUrl = "http://127.0.0.1/"), config.copy(apiKey = " "))) {
            val refused = runCatching { runBlocking { AiClient().ask(incomplete, portfolio, "问题") } }.exceptionOrNull()
            assertEquals("请先完整配置 AI 提供商、Key、模型和 HTTPS 接口地址", refused!!.message)
        }
        assertEquals("请输入问题", runCatching { runBlocking { AiClient().ask(config, portfolio, " ") } }.exceptionOrNull()!!.message)
    }
}
