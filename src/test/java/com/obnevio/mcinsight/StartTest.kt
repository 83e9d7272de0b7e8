/*
 * On a fresh install, with no stored session, the app must open on the login form, recognised here
 * by its email label, login button and password field.
 */
package com.obnevio.mcinsight

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost()).around(compose)

    @Test
    fun freshInstallStartsOnTheLoginScreen() {
        compose.awaitText("网易邮箱")
        compose.onNodeWithText("登录").assertExists()
        compose.onNodeWithText("密码").assertExists()
    }
}
