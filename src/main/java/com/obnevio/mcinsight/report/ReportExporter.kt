/*
 * Builds a portfolio report as CSV, PNG or PDF in the app cache and opens a share chooser for it.
 * exportAndShare picks the writer from the format, then shares the file through a content URI. The
 * image and PDF writers both render through drawReport on a 1080 by 1520 canvas, so they share one
 * layout. The CSV writer emits one row per work snapshot, quoting each cell with csvCell.
 */
package com.obnevio.mcinsight.report

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.obnevio.mcinsight.data.PortfolioData
import com.obnevio.mcinsight.domain.BusinessEngine
import com.obnevio.mcinsight.domain.InsightEngine
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.Locale

object ReportExporter {
    /**
     * label goes into the chooser title, extension names the file, and mime sets the share intent
     * type.
     */
    enum class Format(val label: String, val extension: String, val mime: String) {
        CSV("CSV", "csv", "text/csv"),
        IMAGE("图片", "png", "image/png"),
        PDF("PDF", "pdf", "application/pdf")
    }

    fun exportAndShare(
        context: Context,
        data: PortfolioData,
        period: String,
        format: Format
    ) {
        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        val date = LocalDate.now()
        // The name holds only period, date and extension, so a second same-day export of the same
        // period and format overwrites the first.
        val file = File(dir, "开发者经营分析-$period-$date.${format.extension}")
        when (format) {
            Format.CSV -> file.writeText(csv(data), Charsets.UTF_8)
            Format.IMAGE -> image(data, period, file)
            Format.PDF -> pdf(data, period, file)
        }
        // The authority must match a FileProvider declared in the app whose paths cover
        // cacheDir/reports, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = format.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(intent, "分享${format.label}报告")
        )
    }

    private fun csv(data: PortfolioData): String = buildString {
        // Leading BOM so spreadsheet apps detect UTF-8
        appendLine("\uFEFF作品,平台,日期,下载,购买,钻石,日活,退款率,数据状态")
        // Rows follow works order, then snapshot order, and a work with no snapshots adds none.
        // Unavailable days are still written, marked in the last column. A refund rate of 3.456
        // becomes 3.46%.
        data.works.forEach { work ->
            work.snapshots.forEach { day ->
                appendLine(
                    listOf(
                        work.name,
                        work.platform,
                        day.day,
                        day.downloads,
                        day.buyers,
                        day.revenue,
                        day.activeUsers,
                        "%.2f%%".format(Locale.CHINA, day.refundRate),
                        if (day.available) "有效" else "缺失"
                    ).joinToString(",") { csvCell(it.toString()) }
                )
            }
        }
    }

    private fun image(data: PortfolioData, period: String, file: File) {
        val width = 1080
        val height = 1520
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawReport(canvas, data, period, width)
        // PNG is lossless, so the quality argument 95 is ignored.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 95, it) }
        // The bitmap is only needed until compression, so its pixel memory is freed here.
        bitmap.recycle()
    }

    private fun pdf(data: PortfolioData, period: String, file: File) {
        val document = PdfDocument()
        val width = 1080
        val height = 1520
        // The report is one page, numbered 1, and anything drawn below 1520 falls outside it.
        val page = document.startPage(
            PdfDocument.PageInfo.Builder(width, height, 1).create()
        )
        drawReport(page.canvas, data, period, width)
        document.finishPage(page)
        try {
            FileOutputStream(file).use { document.writeTo(it) }
        } finally {
            // Closing in finally releases the document even when writing throws.
            document.close()
        }
    }

    private fun drawReport(canvas: Canvas, data: PortfolioData, period: String, width: Int) {
        canvas.drawColor(Color.rgb(250, 250, 250))
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(30, 35, 32)
            textSize = 38f
        }
        // y is the baseline of the next text line, advanced by line() and by the section gaps
        // below.
        var y = 90f
        fun line(value: String, size: Float = 30f, color: Int = Color.rgb(45, 50, 47)) {
            text.textSize = size
            text.color = color
            // Text is cut to what fits between the 72px margins. Each line then
            // moves y down by its size plus 28, for example 58px at size 30.
            canvas.drawText(value.take(text.breakText(value, true, width - 144f, null)), 72f, y, text)
            y += size + 28f
        }
        line("开发者经营分析 $period", 48f, Color.rgb(24, 105, 74))
        line("生成日期 ${LocalDate.now()} · 网易账号真实数据", 25f, Color.DKGRAY)
        y += 20f
        InsightEngine.portfolioMetrics(data.works).forEach {
            line("${it.label}  ${it.value}  ${"%+.1f".format(it.changePercent)}%")
        }
        y += 18f
        // The settlement block is skipped entirely when there is no bill.
        data.settlement?.let { bill ->
            line("结算周期 ${bill.startDate} 至 ${bill.endDate}", 31f, Color.rgb(24, 105, 74))
            line("有效钻石 %.0f · 预估税前 ¥%.2f".format(bill.totalDiamonds, bill.preTaxRmb), 29f)
            line("预估税费 ¥%.2f · 预估到手 ¥%.2f".format(bill.estimatedTaxRmb, bill.estimatedNetRmb), 29f)
        }
        y += 18f
        val forecast = BusinessEngine.forecast(data.works)
        line("未来 30 天趋势预测", 31f, Color.rgb(24, 105, 74))
        line("下载约 ${forecast.next30Downloads} · 钻石约 ${forecast.next30Revenue} · 置信度${forecast.confidence}", 29f)
        y += 18f
        line("重点作品", 31f, Color.rgb(24, 105, 74))
        // At most seven works are listed, highest health score first.
        data.works.map(InsightEngine::diagnose).sortedByDescending { it.healthScore }.take(7).forEach {
            line("${it.work.name}  ${it.healthScore}分  下载${"%+.1f".format(it.downloadChange)}%", 28f)
        }
        text.color = Color.LTGRAY
        // The divider at 1420 and the footer at 1460 sit at fixed positions, not after the last
        // section.
        canvas.drawLine(72f, 1420f, width - 72f, 1420f, text)
        y = 1460f
        line("预估值不等于网易最终打款；以已结算账单为准。", 22f, Color.GRAY)
    }

    /**
     * Every cell is quoted and inner quotes are doubled, so a"b,c becomes "a""b,c" and stays one
     * cell.
     */
    internal fun csvCell(value: String): String =
        "\"" + value.replace("\"", "\"\"") + "\""
}
