/*
 * Holds one synced portfolio. Only user, works and syncedAt are required, and the other sections
 * default to empty or null.
 */
package com.obnevio.mcinsight.data

data class PortfolioData(
    val user: UserProfile,
    val works: List<WorkPerformance>,
    val syncedAt: Long,
    val ranks: List<RankEntry> = emptyList(),
    val settlement: SettlementSummary? = null,
    val incomeRecords: List<IncomeRecord> = emptyList(),
    val syncModules: List<SyncModule> = emptyList()
)
