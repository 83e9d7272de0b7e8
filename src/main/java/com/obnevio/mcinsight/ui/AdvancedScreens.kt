package com.obnevio.mcinsight.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obnevio.mcinsight.report.ReportExporter

// GoalFormItem's labels and button
@Composable
internal fun advancedScreensLambda21() = Text("指标")

@Composable
internal fun advancedScreensLambda22() = Text("目标值")

@Composable
internal fun advancedScreensLambda23() = Text("截止日期")

@Composable
internal fun advancedScreensLambda24() = Text("添加目标")

// ReportExportRow's buttons
@Composable
internal fun advancedScreensLambda27() = Text(ReportExporter.Format.CSV.label)

@Composable
internal fun advancedScreensLambda28() = Text(ReportExporter.Format.IMAGE.label)

@Composable
internal fun advancedScreensLambda29() = Text(ReportExporter.Format.PDF.label)
