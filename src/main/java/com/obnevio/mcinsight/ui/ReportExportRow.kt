/*
 * Shows a row of three outlined buttons, each calling ReportExporter.exportAndShare directly from
 * its onClick with the same context and portfolio data but a different format. The CSV and image
 * buttons pass the same label string and the PDF button passes a different one. Nothing is
 * exported until a button is clicked, and each click starts a new export.
 */
package com.obnevio.mcinsight.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.report.ReportExporter

internal class ReportExportRow(
    private val context: Context,
    private val data: PortfolioData
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        item.Content()
    }

    @Composable
    private fun LazyItemScope.Content() {
        // spacedBy puts 8 dp between buttons, and weight(1f) on each splits the remaining width
        // into equal thirds.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = { ReportExporter.exportAndShare(context, data, "周报", ReportExporter.Format.CSV) },
                modifier = Modifier.weight(1f),
                content = { CsvExportLabel() }
            )
            OutlinedButton(
                onClick = { ReportExporter.exportAndShare(context, data, "周报", ReportExporter.Format.IMAGE) },
                modifier = Modifier.weight(1f),
                content = { ImageExportLabel() }
            )
            // The third argument here differs from the one the CSV and image buttons pass.
            OutlinedButton(
                onClick = { ReportExporter.exportAndShare(context, data, "月报", ReportExporter.Format.PDF) },
                modifier = Modifier.weight(1f),
                content = { PdfExportLabel() }
            )
        }
    }
}
