/*
 * Holds one immutable snapshot of the app's screen state, covering sign-in, portfolio sync, AI
 * analysis, saved accounts and workspace; as a data class it is changed by building new copies.
 */
package com.obnevio.mcinsight

import com.obnevio.mcinsight.data.AccountSummary
import com.obnevio.mcinsight.data.AiConfig
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.data.WorkspaceState

/**
 * The defaults describe startup: phase CHECKING, no portfolio loaded, every busy flag false and
 * every message null.
 */
data class AppUiState(
    val phase: AuthPhase = AuthPhase.CHECKING,
    val email: String = "",
    val portfolio: PortfolioData? = null,
    val loadingLogin: Boolean = false,
    val loginError: String? = null,
    val loadingSync: Boolean = false,
    val syncMessage: String? = null,
    val aiConfig: AiConfig = AiConfig(),
    val aiAnalysis: String? = null,
    val aiBusy: Boolean = false,
    val aiMessage: String? = null,
    val aiAnswer: String? = null,
    val savedAccounts: List<AccountSummary> = emptyList(),
    val workspace: WorkspaceState = WorkspaceState(),
    val backgroundSync: Boolean = false,
)
