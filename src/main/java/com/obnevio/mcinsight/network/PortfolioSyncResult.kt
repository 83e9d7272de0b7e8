/*
 * Bundles one sync's portfolio, its distinct warnings and the session's latest cookie header.
 */
package com.obnevio.mcinsight.network

import com.obnevio.mcinsight.data.PortfolioData

data class PortfolioSyncResult(
    val portfolio: PortfolioData,
    val warnings: List<String>,
    val cookieHeader: String,
)
