package com.obnevio.mcinsight

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost()).around(compose)

    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("网易邮箱").performTextReplacement(email)
        compose.onNodeWithText("密码").performTextReplacement(password)
        compose.onNodeWithText("登录").performClick()
    }

    private fun awaitText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInShowsTheAccountsPortfolio() {
        signIn("dev@example.com", "correct-horse")
        awaitText("方块工坊")
        val state = ViewModelProvider(compose.activity)[AppViewModel::class.java].state.value
        assertEquals(listOf("空岛生存", "像素城堡", "红石工厂", "跑酷大厅"), state.portfolio!!.works.map { it.name })
    }

    @Test
    fun signInErrorsAreShown() {
        signIn("dev@example.com", "wrong")
        awaitText("邮箱或密码错误")
        signIn("nobody@example.com", "wrong")
        awaitText("账号不存在")
        signIn("not-an-email", "wrong")
        awaitText("请输入有效的网易邮箱账号")
    }
}
