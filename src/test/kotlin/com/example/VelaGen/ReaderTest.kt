/*
 * Drives the reader screen through the Compose rule. Before each test, importBook builds a fake
 * packaging environment at filesDir/band-reader, imports a GBK text handed out in two pieces,
 * renames the book from 三国 to 演义 and waits for 共4章. The tests then choose chapter ranges through
 * 分块 and check the toasts, the files written under src/common, and the rpk saved to Downloads.
 * Because FAKE_COMPILE writes the manifest's name into dist/<package>.rpk, the rpk's text shows
 * what the app put into the manifest.
 */
package com.example.VelaGen

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity
    private lateinit var env: File

    @Before
    fun importBook() {
        env = installFakeEnvironment(activity, "band-reader")
        grantPickPermissions(activity)
        rule.onNodeWithText("阅读器").performClick()
        rule.onNodeWithText("选择TXT", useUnmergedTree = true).performClick()
        val gbk = charset("GBK")
        // The text is split over two pieces, so available() reports only the first; the import
        // must read to end of stream to find the second and third headings.
        answerPicker(activity, providedDocument(
            activity, "三国.txt", "序言\n第一章 桃园\n内容一\n".toByteArray(gbk), "第二章 黄巾\n内容二\n第三章 赤壁\n内容三\n".toByteArray(gbk)
        ))
        rule.waitForIdle()
        // The name field starts as the file name without .txt; the new name 演义 then names the rpk.
        rule.onNode(hasSetTextAction() and hasText("三国")).performTextReplacement("演义")
        rule.onNodeWithText("确定").performClick()
        // 共4章 counts the 序言 lines before the first heading as a chapter, plus the three headings.
        waitFor { rule.onAllNodes(hasText("共4章")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens 分块, types the 1-based range and confirms it. */
    private fun confirmRange(start: String, end: String) {
        rule.onNodeWithText("分块").performClick()
        rule.onNodeWithText("起始章节").performTextReplacement(start)
        rule.onNodeWithText("结束章节").performTextReplacement(end)
        rule.onNodeWithText("确定").performClick()
    }

    @Test
    fun importedBookShowsItsNameAndChapters() {
        rule.onNodeWithText("演义").assertExists()
        rule.onNodeWithText("第二章 黄巾").assertExists()
        rule.onNodeWithText("开始").assertExists()
    }

    @Test
    fun rangeBuildWritesTheChaptersAndSavesTheRpk() {
        rule.onNodeWithText("封面").performClick()
        rule.onNodeWithText("选择图片").performClick()
        answerPicker(activity, pngFile(File(activity.cacheDir, "cover.png")))
        // The picked image loads off the main thread, so confirm only once bitmapFlow holds it.
        waitFor { activity.bitmapFlow.value != null }
        rule.onNodeWithText("确定").performClick()
        // Waiting for cover.jpg before building makes config's cover come out true.
        waitFor { File(env, "src/common/cover.jpg").exists() }

        confirmRange("2", "3")
        // The result is named <book>_<start>-<end>.
        waitFor { ShadowToast.showedToast("演义_2-3 打包成功 已复制到download") }

        // savedDownloads lists every insert into the resolver, so this means exactly one save.
        assertEquals(listOf("演义_2-3.rpk"), savedDownloads(activity))
        val config = Json.parseToJsonElement(File(env, "src/common/config.txt").readText()).jsonObject
        assertEquals("2", config.getValue("count").jsonPrimitive.content)
        assertEquals("true", config.getValue("cover").jsonPrimitive.content)
        assertEquals(2, File(env, "src/common/chapter.txt").readLines().size)
        // The 1-based range 2..3 takes the second and third chapters, 第一章 and 第二章, written as
        // 1.txt and 2.txt by their zero-based position; 序言 would be 0.txt and is left out.
        assertEquals("第一章 桃园\n内容一\n", File(env, "src/common/chapter/1.txt").readText())
        assertFalse(File(env, "src/common/chapter/0.txt").exists())
        // FAKE_COMPILE wrote the manifest's name, so the manifest was rewritten to 演义_2-3.
        assertEquals("演义_2-3", File(env, "dist/演义_2-3.rpk").readText())
    }

    @Test
    fun oneChapterRangeBuildsThatChapterAndTheChunkButtonWaitsForIt() {
        confirmRange("3", "3")
        // Pressing 分块 while 打包中 is showing must be refused with a toast rather than starting a
        // second build.
        waitFor { rule.onAllNodes(hasText("打包中"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("分块").performClick()
        assertTrue(ShadowToast.showedToast("请等待打包完成"))
        waitFor { ShadowToast.showedToast("演义_3-3 打包成功 已复制到download") }

        val config = Json.parseToJsonElement(File(env, "src/common/config.txt").readText()).jsonObject
        assertEquals("1", config.getValue("count").jsonPrimitive.content)
        // Range 3..3 gives count 1 and only the third chapter, 第二章, stored as 2.txt.
        assertEquals(listOf("2.txt"), File(env, "src/common/chapter").list()!!.toList())
    }

    @Test
    fun reversedOrEmptyRangeBuildsNothing() {
        confirmRange("3", "2")
        // Both rejected ranges only toast; config.txt is never written.
        assertTrue(ShadowToast.showedToast("起始位在结束位之后"))
        rule.onNodeWithText("起始章节").performTextReplacement("")
        rule.onNodeWithText("确定").performClick()
        assertTrue(ShadowToast.showedToast("起始结束为空"))
        assertFalse(File(env, "src/common/config.txt").exists())
    }
}
