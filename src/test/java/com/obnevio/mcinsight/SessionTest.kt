/*
 * Runs AppViewModel without any UI across simulated restarts, each one a new instance on the same
 * application. It checks how a stored session is restored, falls back to the cache when offline,
 * and expires, and how sync reports partial and total failure.
 */
package com.obnevio.mcinsight

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val host = TestHost()

    private fun start() = AppViewModel(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Waits for LOGGED_OUT first, since a fresh start passes through CHECKING before the login
     * form can be used.
     */
    private fun signedIn(): AppViewModel = start().apply {
        await { it.phase == AuthPhase.LOGGED_OUT }
        login("dev@example.com", "correct-horse")
        await { it.phase == AuthPhase.AUTHENTICATED }
    }

    @Test
    fun restartRestoresTheSessionFallsBackToTheCacheAndExpires() {
        signedIn()
        val restored = start().await { it.phase != AuthPhase.CHECKING }
        assertEquals(listOf("w-pe-1", "w-pe-2", "w-pc-1", "w-lobby-1"), restored.portfolio!!.works.map { it.id })

        host.stopServer()
        val offline = start().await { it.phase != AuthPhase.CHECKING }
        assertEquals(AuthPhase.AUTHENTICATED, offline.phase)
        assertEquals(4, offline.portfolio!!.works.size)
        assertTrue(offline.syncMessage!!.startsWith("网络不可用，正在显示本机缓存"))

        // The restarted server has forgotten the session, so the stored one is rejected and the
        // user is logged out.
        host.startServer()
        val expired = start().await { it.phase != AuthPhase.CHECKING }
        assertEquals(AuthPhase.LOGGED_OUT, expired.phase)
        assertEquals("登录已过期，请重新登录", expired.loginError)
    }

    @Test
    fun syncReportsWhatDidNotSyncAndKeepsTheCacheOnFailure() {
        val data = JSONObject(File("stubs/sample-data.json").readText())
        // Dropping one rank list from the served data makes that module fail while the rest still
        // syncs.
        data.getJSONObject("ranks").remove("pc_like")
        val file = File.createTempFile("standin", ".json").apply { writeText(data.toString()) }
        host.startServer(file)
        val app = signedIn()

        app.sync()
        val warned = app.await { !it.loadingSync && it.syncMessage != null }
        assertTrue(warned.syncMessage, warned.syncMessage!!.startsWith("部分数据未同步：榜单 端游好评榜："))

        host.stopServer()
        app.sync()
        val failed = app.await { !it.loadingSync && it.syncMessage != null }
        assertTrue(failed.syncMessage!!.startsWith("同步失败，正在显示本机缓存"))
        // The portfolio loaded earlier is kept after a failed sync.
        assertNotNull(failed.portfolio)
    }
}
