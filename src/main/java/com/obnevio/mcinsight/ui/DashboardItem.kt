/*
 * Renders a portfolio's sync modules in one rounded card, one row per module with a status icon,
 * the module name, its detail line and a short status label at the end. Rows come from
 * PortfolioData.syncModules. When that list is empty, a single PARTIAL placeholder stamped with
 * the portfolio's syncedAt is shown instead, so the card always has at least one row. As a
 * LazyItemScope extension, it can only be called inside a lazy list item.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.data.SyncModule
import com.obnevio.mcinsight.data.SyncStatus

@Composable
internal fun LazyItemScope.DashboardItem(data: PortfolioData) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = RoundedCornerShape(8.dp),
    ) {
        // spacedBy puts the 10dp gaps only between module rows, not before the first or after the
        // last.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Without module data, show a single placeholder entry for the cached sync
            val modules = data.syncModules.ifEmpty {
                // PARTIAL makes the placeholder show the error icon and its own status label
                // rather than looking like a successful module.
                listOf(SyncModule(name = "历史缓存", status = SyncStatus.PARTIAL, detail = "下次同步后显示完整模块状态", syncedAt = data.syncedAt))
            }
            modules.forEach { module ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only SUCCESS gets the check icon and fixed green tint. PARTIAL and FAILED
                    // share the error icon and theme error color, so only the label tells them
                    // apart. The null contentDescription leaves the status to the label text for
                    // screen readers.
                    Icon(
                        imageVector = if (module.status == SyncStatus.SUCCESS) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                        contentDescription = null,
                        tint = if (module.status == SyncStatus.SUCCESS) Color(0xFF16813A) else MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.width(9.dp))
                    // The weight makes this column fill the width left after the icon, spacer and
                    // label, which pushes the label to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(module.name, fontWeight = FontWeight.Medium)
                        Text(
                            module.detail,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // This when has no else branch, so as an expression it must cover every
                    // status: any further status needs its own label here.
                    Text(
                        when (module.status) {
                            SyncStatus.SUCCESS -> "正常"
                            SyncStatus.PARTIAL -> "部分"
                            SyncStatus.FAILED -> "失败"
                        },
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
