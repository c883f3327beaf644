/*
 * Checks importing a packaging environment from a zip. A long press on the reader's title opens
 * the picker, and the chosen zip is unpacked into filesDir and patched by fuckVela instead of
 * being read as a book. The other tests call unzip and fuckVela directly inside runBlocking. unzip
 * returns the zip's root folder with a trailing slash, and that value is what fuckVela is given.
 */
package com.example.VelaGen

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ZipImportTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity
    private fun file(path: String) = File(activity.filesDir, path)

    @Test
    fun longPressOnTheReaderTitleImportsAndPatchesTheEnvironment() {
        grantPickPermissions(activity)
        rule.onNodeWithText("阅读器").performClick()
        // A long press on the title, still showing 未选择, imports an environment rather than a book.
        rule.onNodeWithText("未选择").performTouchInput { longClick() }
        answerPicker(activity, zip(File(activity.cacheDir, "env.zip"), toolkitEntries("band-reader")))
        val babel = file("band-reader/node_modules/babel-loader/lib/index.js")
        // babel-loader's "if (cacheDirectory) {}" becomes "if (false) {}"; waiting for that text
        // waits for the whole import and patch.
        waitFor { babel.exists() && babel.readText() == "if (false) {}" }
        assertTrue(ShadowToast.showedToast("正在解压打包环境"))
        assertTrue(ShadowToast.showedToast("解压完成"))
        assertTrue(file("band-reader/src/manifest.json").exists())
        // The zip is not read as a book.
        rule.onNodeWithText("共0章").assertExists()
        // No book was loaded and no 导入 dialog opened.
        rule.onNodeWithText("导入").assertDoesNotExist()
    }

    @Test
    fun unzipSkipsEntriesOutsideFilesDirAndReplacesTheRootFolder() = runBlocking<Unit> {
        // "app/../../evil.txt" resolves to filesDir's parent, outside filesDir, and must be
        // skipped.
        val first = zip(File(activity.cacheDir, "1.zip"), mapOf("app/a.txt" to "1", "app/old.txt" to "old", "app/../../evil.txt" to "x"))
        assertEquals("app/", activity.unzip(Uri.fromFile(first)))
        assertFalse(File(activity.filesDir.parentFile, "evil.txt").exists())
        val second = zip(File(activity.cacheDir, "2.zip"), mapOf("app/a.txt" to "2"))
        // Unpacking into the same root folder again first removes that folder, so old.txt is gone.
        activity.unzip(Uri.fromFile(second))
        assertEquals("2", file("app/a.txt").readText())
        assertFalse(file("app/old.txt").exists())
    }

    @Test
    fun unzipReadsGbkNames() = runBlocking<Unit> {
        // Entry names encoded in GBK must unpack under the right names, with root 书/.
        val gbk = zip(File(activity.cacheDir, "gbk.zip"), mapOf("书/章节.txt" to "text"), charset("GBK"))
        assertEquals("书/", activity.unzip(Uri.fromFile(gbk)))
        assertEquals("text", file("书/章节.txt").readText())
    }

    @Test
    fun fuckVelaPatchesTheToolkitAndDropsTheSimulator() = runBlocking<Unit> {
        activity.unzip(Uri.fromFile(zip(File(activity.cacheDir, "t.zip"), toolkitEntries("tk"))))
        activity.fuckVela("tk/")
        // The sharp require and the zipImage call are cut out of
        // "a=1,sharp=require(\"sharp\"),b=2;x&&(e=zipImage(s,o))", leaving "a=1,b=2;x".
        assertEquals("a=1,b=2;x", file("tk/node_modules/@aiot-toolkit/packager/lib/plugins/resource-plugin.js").readText())
        assertFalse(file("tk/node_modules/@aiot-toolkit/velasim").exists())
        // A --cwd option is appended to the CLI's options.
        assertTrue(file("tk/node_modules/aiot-toolkit/bin/index.js").readText().endsWith("\n.option('--cwd [value]', '')"))
        assertEquals(
            "const trimmed = definition.trim();\nreturn 'Object(' + trimmed + ')';",
            file("tk/node_modules/webpack/lib/RuntimeTemplate.js").readText()
        )
    }
}
