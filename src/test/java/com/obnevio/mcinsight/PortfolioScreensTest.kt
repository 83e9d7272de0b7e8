/*
 * Checks that the overview and analysis tabs show the figures the domain engines compute from the
 * loaded portfolio. It also checks that AI questions are refused until a config is saved and are
 * then answered by the local AI endpoint.
 */
package com.obnevio.mcinsight

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.obnevio.mcinsight.data.AiConfig
import com.obnevio.mcinsight.data.AiProvider
import com.obnevio.mcinsight.domain.BusinessEngine
import com.obnevio.mcinsight.domain.InsightEngine
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PortfolioScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost()).around(compose)

    @Test
    fun overviewShowsTheAccountsMetricsAndSettlement() {
        compose.signIn()
        val portfolio = compose.app.state.value.portfolio!!
        // The expected values come from InsightEngine on the same works, so the test checks the
        // screen against the engine and not against fixed numbers.
        InsightEngine.portfolioMetrics(portfolio.works).forEach { compose.scrollTo(it.value) }
        // Two decimals, so 1234.5 is expected as ¥1234.50.
        compose.scrollTo("¥%.2f".format(portfolio.settlement!!.estimatedNetRmb))
        compose.scrollTo("2026-10 手游 · 已打款")
    }

    @Test
    fun analysisShowsEachWorksCardAndTheForecast() {
        compose.signIn()
        compose.onNodeWithText("分析").performClick()
        val works = compose.app.state.value.portfolio!!.works
        compose.scrollTo("约 ${BusinessEngine.forecast(works).next30Downloads}")
        works.forEach {
            compose.scrollTo(it.name)
            compose.scrollTo("五维经营分 ${BusinessEngine.score(it).total}")
            compose.scrollTo("${InsightEngine.diagnose(it).stage} · 健康分 ${InsightEngine.diagnose(it).healthScore}")
        }
    }

    @Test
    fun aiAnswersWhenConfiguredAndSaysSoWhenOff() {
        compose.signIn()
        compose.onNodeWithText("分析").performClick()
        compose.onNodeWithText("向 AI 提问").performTextReplacement("像素城堡为什么下降")
        compose.onNodeWithText("提问").performClick()
        compose.awaitText("请先在设置中启用并完整配置 AI")

        // runOnIdle saves on the UI thread once Compose is idle, with a config that points at the
        // local AI path.
        compose.runOnIdle { compose.app.saveAiConfig(AiConfig(true, AiProvider.COMPATIBLE, "sk-standin-key", "standin", TestHost.aiUrl)) }
        compose.onNodeWithText("提问").performClick()
        compose.awaitText("含 4 个作品")
        // The question typed names a work, but the text expected here reads 某作品 in its place.
        compose.onNodeWithText("关于“某作品为什么下降”", substring = true).assertExists()
    }
}
