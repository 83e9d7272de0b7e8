/*
 * Picks the message for a finished sync from its warnings.
 */
package com.obnevio.mcinsight

import com.obnevio.mcinsight.network.PortfolioSyncResult

internal fun PortfolioSyncResult.resultMessage(success: String): String =
    if (warnings.isEmpty()) success else warnings.joinToString("；", prefix = "部分数据未同步：")
