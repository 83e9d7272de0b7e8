package com.obnevio.mcinsight

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obnevio.mcinsight.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The host's part before MainActivity starts in a test (the keystore stand-in, a test WorkManager), and the
 * stand-in server of stubs/ on 127.0.0.1, with the app's clients pointed at it.
 */
class TestHost : ExternalResource() {
    private var server: Process? = null

    override fun before() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        System.setProperty("mcinsight.login.url", "https://127.0.0.1:$port/login")
        System.setProperty("mcinsight.data.url", "https://127.0.0.1:$port/api/")
        startServer()
    }

    override fun after() = stopServer()

    /** (Re)starts the stand-in, which forgets every session it gave out. */
    fun startServer(data: File = File("stubs/sample-data.json")) {
        stopServer()
        server = ProcessBuilder("python3", "stubs/netease_standin.py", "$port", data.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            .also { it.inputStream.bufferedReader().readLine() }
    }

    fun stopServer() {
        server?.run { destroy(); waitFor() }
        server = null
    }

    companion object {
        val port = ServerSocket(0).use { it.localPort }
        val aiUrl = "https://127.0.0.1:$port/ai/v1"
    }
}

/** Runs the main looper until the state matches, while the clients work on their own threads. */
fun AppViewModel.await(until: (AppUiState) -> Boolean): AppUiState {
    val deadline = System.currentTimeMillis() + 30_000
    while (!until(state.value)) {
        check(System.currentTimeMillis() < deadline) { "timed out in ${state.value}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return state.value
}
