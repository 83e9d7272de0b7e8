/*
 * Exercises the settings tab end to end: the AI config is tested against the local endpoint and
 * kept encrypted, accounts are added, switched and removed, the daily sync work and its worker
 * run, and the theme is chosen. Persistence is checked by building a fresh AppViewModel or
 * ThemeSettings on the same application, which sees only what was stored.
 */
package com.obnevio.mcinsight

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.obnevio.mcinsight.data.AiConfig
import com.obnevio.mcinsight.data.AiProvider
import com.obnevio.mcinsight.data.PortfolioCodec
import com.obnevio.mcinsight.security.SecureStore
import com.obnevio.mcinsight.sync.BusinessSyncWorker
import com.obnevio.mcinsight.ui.theme.ThemeMode
import com.obnevio.mcinsight.ui.theme.ThemeSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsTest {
    /**
     * Kept in a field, unlike in the other tests, so a test can restart the server mid-run.
     */
    private val host = TestHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun openSettings() {
        compose.signIn()
        compose.onNodeWithText("设置").performClick()
    }

    @Test
    fun aiSettingsAreTestedAgainstTheServiceAndKeptAcrossARestart() {
        openSettings()
        compose.onNodeWithText("启用 AI 解读").performClick()
        compose.onNodeWithText("兼容接口").performClick()
        compose.onNodeWithText("API Key").performTextReplacement("wrong-key")
        compose.onNodeWithText("模型").performTextReplacement("standin")
        compose.onNodeWithText("接口地址（HTTPS）").performTextReplacement(TestHost.aiUrl)
        compose.onNodeWithText("测试连接").performClick()
        // The server refuses the wrong key with HTTP 401, and the app shows that status in its
        // message.
        compose.awaitText("服务器请求失败（HTTP 401）")

        compose.onNodeWithText("API Key").performTextReplacement("sk-standin-key")
        compose.onNodeWithText("测试连接").performClick()
        // Save is clicked only after a successful test, although the button does not require one.
        compose.awaitText("含 0 个作品")
        compose.onNodeWithText("保存").performClick()
        compose.awaitText("AI 设置已加密保存在本机")

        val restarted = AppViewModel(compose.activity.application).state.value.aiConfig
        // The restored config equals every draft field, key included, after a round trip through
        // storage.
        assertEquals(AiConfig(true, AiProvider.COMPATIBLE, "sk-standin-key", "standin", TestHost.aiUrl), restarted)
    }

    @Test
    fun accountsCanBeAddedSwitchedAndRemoved() {
        openSettings()
        compose.onNodeWithText("添加账号").performClick()
        compose.signIn("second@example.com", "second-pass")
        compose.awaitText("第二工作室")
        compose.onNodeWithText("设置").performClick()
        // With two saved accounts only the non-current one has a 切换 button, so this switches back
        // to the first account.
        compose.onNodeWithText("切换").performClick()
        compose.waitUntil(30_000) { compose.app.state.value.email == "dev@example.com" }
        assertEquals("方块工坊", compose.app.state.value.portfolio!!.user.nickname)

        // This can be removed now because the second account is no longer current; the current row
        // has no delete button.
        compose.onNodeWithContentDescription("删除账号 second@example.com").performClick()
        compose.waitUntil { compose.onAllNodesWithText("second@example.com").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("dev@example.com"), compose.app.state.value.savedAccounts.map { it.email })
    }

    @Test
    fun backgroundSyncIsScheduledAndItsWorkerRefreshesThePortfolio() {
        openSettings()
        compose.onNodeWithText("每日后台同步").performClick()
        val context = compose.activity.applicationContext
        // Turning the switch on enqueues exactly one unique work named business_sync.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("business_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        val store = SecureStore(context)
        val before = PortfolioCodec.decode(store.get("portfolio_cache")!!).syncedAt
        // The worker is built and run directly instead of waiting for WorkManager to schedule it.
        val worker = TestListenableWorkerBuilder<BusinessSyncWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertTrue(PortfolioCodec.decode(store.get("portfolio_cache")!!).syncedAt > before)

        // A restarted server forgets the session, so the worker fails and the stored cookie is
        // gone afterwards.
        host.startServer()
        assertEquals(ListenableWorker.Result.failure(), runBlocking { worker.doWork() })
        assertNull(store.get("netease_cookie"))

        compose.onNodeWithText("每日后台同步").performClick()
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("business_sync").get().single().state)
    }

    @Test
    fun theChosenThemeIsKeptAcrossARestart() {
        openSettings()
        compose.onNodeWithText("深色").performClick()
        compose.onNodeWithText("森林").performClick()
        val restarted = ThemeSettings(compose.activity.applicationContext)
        // The expected index 2 is the position of the 森林 chip in SeedColors.
        assertEquals(ThemeMode.DARK to 2, restarted.mode to restarted.seedIndex)
    }
}
