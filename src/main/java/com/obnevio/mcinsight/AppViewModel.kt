/*
 * Keeps the app's whole screen state in one StateFlow and changes it in response to login, sync,
 * account switching, AI requests and workspace edits. Each action writes SecureStore keys (session
 * cookie, email, portfolio cache, AI settings, workspace) and then copies a new AppUiState into
 * mutableState, so the UI only reads state. Network calls run in viewModelScope. Each successful
 * portfolio fetch stores the returned cookie header, saves the account and caches the portfolio,
 * and most fetch paths then run AI analysis. At construction the state is seeded from the store,
 * the background worker is configured, and restoreSession rechecks the stored cookie.
 */
package com.obnevio.mcinsight

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obnevio.mcinsight.data.AiConfig
import com.obnevio.mcinsight.data.AiProvider
import com.obnevio.mcinsight.data.BusinessGoal
import com.obnevio.mcinsight.data.PortfolioCodec
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.data.TrackedCompetitor
import com.obnevio.mcinsight.data.UpdateTask
import com.obnevio.mcinsight.data.WorkspaceCodec
import com.obnevio.mcinsight.data.WorkspaceState
import com.obnevio.mcinsight.network.AiClient
import com.obnevio.mcinsight.network.NeteaseDataClient
import com.obnevio.mcinsight.network.NeteaseLoginClient
import com.obnevio.mcinsight.network.SessionExpiredException
import com.obnevio.mcinsight.security.SecureStore
import com.obnevio.mcinsight.sync.BusinessSyncWorker
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SecureStore(application)
    private val loginClient = NeteaseLoginClient()
    private val dataClient = NeteaseDataClient()
    private val aiClient = AiClient()
    /**
     * Property initializers run in declaration order, so store must stay declared above this line:
     * loadAiConfig and loadWorkspace read it while the first state is built, before any coroutine
     * runs.
     */
    private val mutableState = MutableStateFlow(
        AppUiState(
            aiConfig = loadAiConfig(),
            savedAccounts = store.accountSummaries(),
            workspace = loadWorkspace(),
            backgroundSync = store.get("background_sync").toBoolean()
        )
    )
    /**
     * Read-only view for the UI; every write in this class goes through mutableState.update.
     */
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()

    /**
     * Runs after all properties are set, so the worker is configured from the persisted flag.
     * restoreSession only launches a coroutine, so until it finishes the phase is whatever
     * AppUiState defaults to.
     */
    init {
        BusinessSyncWorker.configure(application, mutableState.value.backgroundSync)
        restoreSession()
    }

    /**
     * Input is checked before anything is launched. An email without '@' gets an error, and a
     * blank password returns with an empty error; neither case reaches the network.
     */
    fun login(email: String, password: String) {
        val cleanEmail = email.trim()
        if (!cleanEmail.contains('@')) {
            mutableState.update { it.copy(loginError = "请输入有效的网易邮箱账号") }
            return
        }
        if (password.isBlank()) {
            mutableState.update { it.copy(loginError = "") }
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(loadingLogin = true, loginError = null) }
            try {
                // The cookie and email are stored before the portfolio fetch, so they stay in the
                // store even if the fetch below throws.
                val cookie = loginClient.login(cleanEmail, password)
                store.put("netease_cookie", cookie)
                store.put("netease_email", cleanEmail)
                val result = dataClient.fetchPortfolio(cookie)
                val portfolio = result.portfolio
                // Replaces the login cookie with the header the fetch returned; sync and
                // restoreSession later read this key.
                store.put("netease_cookie", result.cookieHeader)
                store.saveAccount(cleanEmail, portfolio.user.nickname, result.cookieHeader)
                savePortfolio(portfolio)
                mutableState.update {
                    it.copy(
                        phase = AuthPhase.AUTHENTICATED,
                        email = cleanEmail,
                        portfolio = portfolio,
                        loadingLogin = false,
                        syncMessage = null,
                        savedAccounts = store.accountSummaries()
                    )
                }
                // Runs only after the authenticated state is published, so the portfolio is shown
                // while the suspend analysis call is still pending.
                runAiAnalysisIfEnabled(portfolio)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine; otherwise the
                // generic catch below would turn cancellation into a login error.
                throw cancelled
            } catch (error: Exception) {
                // A null exception message becomes an empty error string.
                mutableState.update { it.copy(loadingLogin = false, loginError = error.message.orEmpty()) }
            }
        }
    }

    fun sync() {
        // With no stored cookie there is nothing to fetch with, so the user is logged out instead;
        // this works because logout returns Unit.
        val cookie = store.get("netease_cookie") ?: return logout()
        viewModelScope.launch {
            mutableState.update { it.copy(loadingSync = true, syncMessage = null) }
            try {
                val result = dataClient.fetchPortfolio(cookie)
                val portfolio = result.portfolio
                store.put("netease_cookie", result.cookieHeader)
                // The account is saved under the email currently held in state, not one read from
                // the store.
                store.saveAccount(
                    mutableState.value.email,
                    portfolio.user.nickname,
                    result.cookieHeader
                )
                savePortfolio(portfolio)
                mutableState.update {
                    it.copy(
                        portfolio = portfolio,
                        loadingSync = false,
                        syncMessage = result.resultMessage("真实数据已更新")
                    )
                }
                runAiAnalysisIfEnabled(portfolio)
            } catch (_: SessionExpiredException) {
                // An expired session clears the session and sends the user back to login. Any
                // other error falls through to the next branch, which leaves the shown portfolio
                // in place.
                expireSession()
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(loadingSync = false, syncMessage = "同步失败，正在显示本机缓存：${error.message}")
                }
            }
        }
    }

    /**
     * enabled is stored as the text true or false and read back with toBoolean, which yields false
     * for a missing key. Model and base URL are trimmed both here and in state, so what
     * loadAiConfig reads on the next launch matches the current state.
     */
    fun saveAiConfig(config: AiConfig) {
        store.put("ai_enabled", config.enabled.toString())
        store.put("ai_provider", config.provider.name)
        store.put("ai_key", config.apiKey)
        store.put("ai_model", config.model.trim())
        store.put("ai_base_url", config.baseUrl.trim())
        mutableState.update {
            it.copy(
                aiConfig = config.copy(model = config.model.trim(), baseUrl = config.baseUrl.trim()),
                aiMessage = "AI 设置已加密保存在本机"
            )
        }
    }

    /**
     * Uses the config passed in, not the saved one, and skips the enabled check, so settings can
     * be tried before they are saved.
     */
    fun testAi(config: AiConfig) {
        viewModelScope.launch {
            mutableState.update { it.copy(aiBusy = true, aiMessage = null) }
            try {
                val reply = aiClient.test(config)
                mutableState.update { it.copy(aiBusy = false, aiMessage = reply.trim()) }
            } catch (error: Exception) {
                mutableState.update { it.copy(aiBusy = false, aiMessage = "${error.message}") }
            }
        }
    }

    /**
     * Passes force so the old AI message is cleared. An enabled, complete config is still
     * required, and without a portfolio the call does nothing.
     */
    fun analyzeWithAi() {
        val portfolio = mutableState.value.portfolio ?: return
        viewModelScope.launch { runAiAnalysisIfEnabled(portfolio, force = true) }
    }

    /**
     * The config is checked before launching so the user gets a message right away. The answer
     * goes to aiAnswer and leaves aiAnalysis untouched.
     */
    fun askAi(question: String) {
        val portfolio = mutableState.value.portfolio ?: return
        val config = mutableState.value.aiConfig
        if (!config.enabled || !config.isComplete) {
            mutableState.update { it.copy(aiMessage = "请先在设置中启用并完整配置 AI") }
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(aiBusy = true, aiMessage = null) }
            try {
                val answer = aiClient.ask(config, portfolio, question)
                mutableState.update { it.copy(aiBusy = false, aiAnswer = answer) }
            } catch (error: Exception) {
                mutableState.update { it.copy(aiBusy = false, aiMessage = "${error.message}") }
            }
        }
    }

    /**
     * Only the session is cleared; savedAccounts in state is not touched, so the account list
     * stays as it was while the login screen shows.
     */
    fun addAccount() {
        store.clearSession()
        mutableState.update {
            it.copy(
                phase = AuthPhase.LOGGED_OUT,
                email = "",
                portfolio = null,
                loginError = null
            )
        }
    }

    /**
     * The store's session keys change only after the fetch with the saved cookie succeeds, so a
     * failed switch leaves the current session keys as they were. The phase is not changed, and no
     * AI analysis runs.
     */
    fun switchAccount(email: String) {
        val cookie = store.accountCookie(email)
        if (cookie == null) {
            mutableState.update { it.copy(aiMessage = "该账号的会话已不存在，请重新登录") }
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(loadingSync = true, syncMessage = null) }
            try {
                val result = dataClient.fetchPortfolio(cookie)
                store.put("netease_email", email)
                store.put("netease_cookie", result.cookieHeader)
                store.saveAccount(email, result.portfolio.user.nickname, result.cookieHeader)
                savePortfolio(result.portfolio)
                mutableState.update {
                    it.copy(
                        email = email,
                        portfolio = result.portfolio,
                        loadingSync = false,
                        savedAccounts = store.accountSummaries()
                    )
                }
            } catch (error: Exception) {
                mutableState.update { it.copy(loadingSync = false, syncMessage = "${error.message}") }
            }
        }
    }

    fun removeAccount(email: String) {
        // The active account cannot be removed; the call is ignored without a message.
        if (email == mutableState.value.email) return
        store.removeAccount(email)
        mutableState.update { it.copy(savedAccounts = store.accountSummaries()) }
    }

    /**
     * A target below 1 is raised to 1, so 0 or -5 is stored as 1. Metric and deadline are trimmed.
     */
    fun addGoal(metric: String, target: Int, deadline: String) {
        updateWorkspace { state ->
            state.copy(goals = state.goals + BusinessGoal(metric.trim(), target.coerceAtLeast(1), deadline.trim()))
        }
    }

    /**
     * Removes by position; an index outside the list matches nothing and leaves the goals
     * unchanged.
     */
    fun removeGoal(index: Int) = updateWorkspace { state ->
        state.copy(goals = state.goals.filterIndexed { i, _ -> i != index })
    }

    /**
     * A random UUID gives each task the id that toggleTask matches on; new tasks start not done.
     */
    fun addTask(workId: String, title: String, dueDate: String) = updateWorkspace { state ->
        state.copy(tasks = state.tasks + UpdateTask(UUID.randomUUID().toString(), workId, title.trim(), dueDate.trim(), false))
    }

    /**
     * Flips done only on the task with the matching id. An unknown id changes nothing but the
     * workspace is still re-saved.
     */
    fun toggleTask(id: String) = updateWorkspace { state ->
        state.copy(tasks = state.tasks.map { if (it.id == id) it.copy(done = !it.done) else it })
    }

    /**
     * Returns the same state when the id is already tracked, so no duplicate entry is added.
     */
    fun addCompetitor(itemId: String, name: String) = updateWorkspace { state ->
        if (state.competitors.any { it.itemId == itemId }) state
        else state.copy(competitors = state.competitors + TrackedCompetitor(itemId.trim(), name.trim()))
    }

    fun removeCompetitor(itemId: String) = updateWorkspace { state ->
        state.copy(competitors = state.competitors.filterNot { it.itemId == itemId })
    }

    fun setBackgroundSync(enabled: Boolean) {
        // Persisted first so that the next launch's init configures the worker the same way.
        store.put("background_sync", enabled.toString())
        BusinessSyncWorker.configure(getApplication(), enabled)
        mutableState.update {
            it.copy(
                backgroundSync = enabled,
                syncMessage = if (enabled) "已启用每日后台同步" else "已关闭后台同步"
            )
        }
    }

    /**
     * Keeps the current email in state after clearing the stored session, and also clears
     * aiAnalysis, which expireSession leaves in place.
     */
    fun logout() {
        val email = mutableState.value.email
        store.clearSession()
        mutableState.update {
            it.copy(
                phase = AuthPhase.LOGGED_OUT,
                email = email,
                portfolio = null,
                loginError = null,
                syncMessage = null,
                aiAnalysis = null
            )
        }
    }

    /**
     * Clears both one-shot messages once the UI has shown them.
     */
    fun consumeMessage() = mutableState.update {
        it.copy(syncMessage = null, aiMessage = null)
    }

    private fun restoreSession() {
        viewModelScope.launch {
            // A missing email key becomes an empty string, which is also the email passed to
            // saveAccount below.
            val email = store.get("netease_email").orEmpty()
            val cookie = store.get("netease_cookie")
            if (cookie.isNullOrBlank()) {
                mutableState.update { it.copy(phase = AuthPhase.LOGGED_OUT, email = email) }
                return@launch
            }
            // The cache is decoded before the network attempt so it is ready for the offline
            // branch; a corrupt cache becomes null instead of throwing.
            val cached = store.get("portfolio_cache")?.let {
                runCatching { PortfolioCodec.decode(it) }.getOrNull()
            }
            try {
                val result = dataClient.fetchPortfolio(cookie)
                val portfolio = result.portfolio
                store.put("netease_cookie", result.cookieHeader)
                store.saveAccount(email, portfolio.user.nickname, result.cookieHeader)
                savePortfolio(portfolio)
                mutableState.update {
                    it.copy(
                        phase = AuthPhase.AUTHENTICATED,
                        email = email,
                        portfolio = portfolio,
                        syncMessage = null,
                        savedAccounts = store.accountSummaries()
                    )
                }
                runAiAnalysisIfEnabled(portfolio)
            } catch (_: SessionExpiredException) {
                expireSession()
            } catch (error: Exception) {
                // Fall back to the cached portfolio when the network is unavailable
                if (cached != null) {
                    // The cached portfolio is shown as authenticated even though the cookie could
                    // not be checked.
                    mutableState.update {
                        it.copy(
                            phase = AuthPhase.AUTHENTICATED,
                            email = email,
                            portfolio = cached,
                            syncMessage = "网络不可用，正在显示本机缓存：${error.message}"
                        )
                    }
                } else {
                    // Without a cache there is nothing to show, so the user goes to the login
                    // screen with the reason as an error.
                    mutableState.update {
                        it.copy(
                            phase = AuthPhase.LOGGED_OUT,
                            email = email,
                            loginError = "暂时无法验证已有登录：${error.message}"
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns without touching state when AI is disabled or incomplete. A non-forced run keeps the
     * existing aiMessage; for example, the saved-settings notice from saveAiConfig stays visible.
     */
    private suspend fun runAiAnalysisIfEnabled(data: PortfolioData, force: Boolean = false) {
        val config = mutableState.value.aiConfig
        if (!config.enabled || !config.isComplete) return
        // A forced run clears the previous AI message
        mutableState.update { it.copy(aiBusy = true, aiMessage = if (force) null else it.aiMessage) }
        try {
            val analysis = aiClient.analyze(config, data)
            mutableState.update { it.copy(aiBusy = false, aiAnalysis = analysis) }
        } catch (error: Exception) {
            mutableState.update { it.copy(aiBusy = false, aiMessage = "${error.message}") }
        }
    }

    /**
     * This is the cache that restoreSession falls back to when the network fails.
     */
    private fun savePortfolio(portfolio: PortfolioData) {
        store.put("portfolio_cache", PortfolioCodec.encode(portfolio))
    }

    /**
     * The transform is applied to the current workspace, and the result is stored before it is
     * published, so after each edit the persisted and shown workspaces match.
     */
    private fun updateWorkspace(transform: (WorkspaceState) -> WorkspaceState) {
        val next = transform(mutableState.value.workspace)
        store.put("workspace_v1", WorkspaceCodec.encode(next))
        mutableState.update { it.copy(workspace = next) }
    }

    /**
     * A missing or undecodable value falls back to an empty WorkspaceState instead of failing
     * construction.
     */
    private fun loadWorkspace(): WorkspaceState = store.get("workspace_v1")
        ?.let { runCatching { WorkspaceCodec.decode(it) }.getOrNull() }
        ?: WorkspaceState()

    /**
     * Also resets loadingSync because it is reached from the sync path; the email and aiAnalysis
     * stay as they were.
     */
    private fun expireSession() {
        store.clearSession()
        mutableState.update {
            it.copy(
                phase = AuthPhase.LOGGED_OUT,
                portfolio = null,
                loadingSync = false,
                loginError = "登录已过期，请重新登录"
            )
        }
    }

    private fun loadAiConfig(): AiConfig {
        // A missing or unknown provider name makes valueOf throw IllegalArgumentException, which
        // falls back to OPENAI.
        val provider = runCatching { AiProvider.valueOf(store.get("ai_provider").orEmpty()) }
            .getOrDefault(AiProvider.OPENAI)
        // Model and base URL use the provider defaults only when the key is absent; a stored empty
        // string is kept as it is.
        return AiConfig(
            enabled = store.get("ai_enabled").toBoolean(),
            provider = provider,
            apiKey = store.get("ai_key").orEmpty(),
            model = store.get("ai_model") ?: provider.defaultModel,
            baseUrl = store.get("ai_base_url") ?: provider.defaultBaseUrl
        )
    }
}
