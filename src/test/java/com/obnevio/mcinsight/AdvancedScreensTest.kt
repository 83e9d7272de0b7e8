/*
 * Drives the competitor, goal, task and report features through MainActivity against the local
 * test server, then checks both the screen and AppViewModel's state. Goals and tasks are checked
 * again through a fresh AppViewModel, which reads only what was stored. Reports are checked on
 * disk and in the share intent that the activity starts.
 */
package com.obnevio.mcinsight

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.obnevio.mcinsight.stubs.PdfDocumentStandIn
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [PdfDocumentStandIn::class])
class AdvancedScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost()).around(compose)

    /**
     * Scrolls first because the target may lie below the visible area, then clicks the first
     * match, since one text can appear in several nodes.
     */
    private fun click(text: String) {
        compose.scrollTo(text)
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    @Test
    fun trackACompetitorFromARankListThenRemoveIt() {
        compose.signIn()
        compose.onNodeWithText("机会").performClick()
        compose.onNodeWithText("手游免费榜").performClick()
        compose.onAllNodesWithText("跟踪").onFirst().performClick()
        // This line lists the tracked item's place on each rank list, so finding it shows that the
        // competitor card was added.
        compose.scrollTo("手游热门飙升榜 #1 · 手游免费榜 #1 · 手游畅销榜 #2")
        assertEquals("r-101", compose.app.state.value.workspace.competitors.single().itemId)

        compose.onNodeWithContentDescription("移除").performClick()
        compose.awaitText("尚未跟踪竞品")
        assertTrue(compose.app.state.value.workspace.competitors.isEmpty())
    }

    @Test
    fun goalsAndTasksAreKeptAcrossARestart() {
        compose.signIn()
        compose.onNodeWithText("管理").performClick()
        compose.onNodeWithText("指标").performTextReplacement("月下载")
        compose.onNodeWithText("目标值").performTextReplacement("5000")
        compose.onNodeWithText("截止日期").performTextReplacement("2027-01-31")
        click("添加目标")
        compose.awaitText("月下载 目标 5000 · 截止 2027-01-31")
        compose.scrollTo("Title")
        compose.onNodeWithText("像素城堡").performClick()
        compose.onNodeWithText("Title").performTextReplacement("修复兼容性")
        compose.onNodeWithText("Date").performTextReplacement("2027-01-10")
        click("Add task")
        compose.awaitText("像素城堡 · 2027-01-10")
        // Clicking the task's title marks it done, which the final assertion checks as "true".
        click("修复兼容性")

        // A new view model on the same application reads only the stored workspace, so this shows
        // the data was persisted and not just held in memory.
        val restarted = AppViewModel(compose.activity.application).state.value.workspace
        assertEquals("月下载", restarted.goals.single().metric)
        val task = restarted.tasks.single()
        assertEquals(listOf("w-pe-2", "2027-01-10", "true"), listOf(task.workId, task.dueDate, task.done.toString()))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun reportsAreWrittenAndShared() {
        compose.signIn()
        compose.onNodeWithText("管理").performClick()
        val works = compose.app.state.value.portfolio!!.works
        val reports = File(compose.activity.cacheDir, "reports")
        for ((button, name) in listOf("CSV" to "周报.csv", "图片" to "周报.png", "PDF" to "月报.pdf")) {
            click(button)
            // Built from the pair: "周报.csv" gives 开发者经营分析-周报-<today>.csv in cacheDir/reports.
            val file = File(reports, "开发者经营分析-${name.substringBefore('.')}-${LocalDate.now()}.${name.substringAfter('.')}")
            assertTrue(file.path, file.length() > 0)
            val chooser = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // Decoded because the Chinese file name is percent-encoded in the content URI.
            assertEquals("content://com.obnevio.mcinsight.files/reports/${file.name}", Uri.decode(stream.toString()))
        }
        val csv = File(reports, "开发者经营分析-周报-${LocalDate.now()}.csv").readLines()
        // One header line plus one line per snapshot across all works.
        assertEquals(1 + works.sumOf { it.snapshots.size }, csv.size)
        assertTrue(csv.any { it.startsWith("\"空岛生存\",\"pe\",\"${LocalDate.now().minusDays(1)}\"") })
    }
}
