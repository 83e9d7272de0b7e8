/*
 * Signs in through the login screen against the local test server and checks the portfolio that
 * arrives, then the three error messages a sign-in can show.
 */
package com.obnevio.mcinsight

import androidx.compose.ui.test.junit4.createAndroidComposeRule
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

    @Test
    fun signInShowsTheAccountsPortfolio() {
        compose.signIn()
        compose.awaitText("方块工坊")
        val state = compose.app.state.value
        assertEquals(listOf("空岛生存", "像素城堡", "红石工厂", "跑酷大厅"), state.portfolio!!.works.map { it.name })
    }

    @Test
    fun signInErrorsAreShown() {
        // A password other than the default makes signIn return without waiting for the main
        // screen, so each await here looks for the error text.
        compose.signIn("dev@example.com", "wrong")
        compose.awaitText("邮箱或密码错误")
        compose.signIn("nobody@example.com", "wrong")
        compose.awaitText("账号不存在")
        compose.signIn("not-an-email", "wrong")
        compose.awaitText("请输入有效的网易邮箱账号")
    }
}
