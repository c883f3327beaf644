/*
 * Launches MainActivity under Robolectric and checks the home tiles. It then opens the reader and
 * music screens from their tiles, going back each time, and ends on home.
 */
package com.example.VelaGen

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsTilesAndOpensTheReaderAndMusicScreens() {
        rule.onNodeWithText("VelaGen").assertExists()
        rule.onNodeWithText("添加").assertExists()
        rule.onNodeWithText("阅读器").performClick()
        rule.onNodeWithText("选择TXT", useUnmergedTree = true).assertExists()
        // 共0章 shows the reader opens with no chapters.
        rule.onNodeWithText("共0章").assertExists()
        // Back is pressed through runOnUiThread so that it runs on the activity's main thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("音乐").performClick()
        rule.onNodeWithText("新建", useUnmergedTree = true).assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("阅读器").assertExists()
    }
}
