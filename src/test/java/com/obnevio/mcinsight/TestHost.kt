/*
 * Supplies the shared test plumbing: a JUnit rule that readies the process and runs the Python
 * test server, plus helpers that wait on AppViewModel state and reach the activity's view model.
 * Further helpers sign in, find text and scroll to it through the Compose test rule. Every wait
 * here polls against a deadline and fails the test rather than hanging.
 */
package com.obnevio.mcinsight

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obnevio.mcinsight.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part before MainActivity starts in a test (the keystore stand-in, a test WorkManager), and the
 * stand-in server of stubs/ on 127.0.0.1, with the app's clients pointed at it.
 */
class TestHost : ExternalResource() {
    private var server: Process? = null

    override fun before() {
        AndroidKeyStoreStandIn.install()
        // A process has one Application; the tests have one each, and this factory keeps the first it saw.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // Set before the activity starts and before the server is up; the port stays the same for
        // the whole JVM.
        System.setProperty("mcinsight.login.url", "https://127.0.0.1:$port/login")
        System.setProperty("mcinsight.data.url", "https://127.0.0.1:$port/api/")
        startServer()
    }

    override fun after() = stopServer()

    /** (Re)starts the stand-in, which forgets every session it gave out. */
    fun startServer(data: File = File("stubs/sample-data.json")) {
        stopServer()
        // Reading one line blocks until the server prints its first line of output, so the call
        // returns only once the server has started writing; its errors go to the test's own
        // stderr.
        server = ProcessBuilder("python3", "stubs/netease_standin.py", "$port", data.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            .also { it.inputStream.bufferedReader().readLine() }
    }

    fun stopServer() {
        // waitFor makes sure the process is gone before a new one binds the same port.
        server?.run { destroy(); waitFor() }
        server = null
    }

    companion object {
        /**
         * Picked once per JVM by binding port 0 and closing the socket, so every test and every
         * restart uses the same port.
         */
        val port = ServerSocket(0).use { it.localPort }
        val aiUrl = "https://127.0.0.1:$port/ai/v1"
    }
}

/** Runs the main looper until the state matches, while the clients work on their own threads. */
fun AppViewModel.await(until: (AppUiState) -> Boolean): AppUiState {
    val deadline = System.currentTimeMillis() + 30_000
    while (!until(state.value)) {
        check(System.currentTimeMillis() < deadline) { "timed out in ${state.value}" }
        // idle runs what has been posted to the main looper; the sleep lets the clients' threads
        // make progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return state.value
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Asks the activity's own ViewModelProvider, so it gets the instance the screens use rather than a
 * new one.
 */
val AppRule.app: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

fun AppRule.awaitText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in on the login screen as a user would; with the defaults it waits for the main screen. */
fun AppRule.signIn(email: String = "dev@example.com", password: String = "correct-horse") {
    awaitText("网易邮箱")
    onNodeWithText("网易邮箱").performTextReplacement(email)
    onNodeWithText("密码").performTextReplacement(password)
    onNodeWithText("登录").performClick()
    // Only the default password waits for 立即同步, a text that the main screen shows.
    if (password == "correct-horse") awaitText("立即同步")
}

/** Scrolls the tab's list (the first scrollable) to the text and checks that it shows. */
fun AppRule.scrollTo(text: String) {
    onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    onAllNodesWithText(text, substring = true).onFirst().assertExists()
}
