/*
 * Robolectric tests of installed Vela apps through MainActivity. A zip made with toolkitEntries is
 * picked from the add tile, unpacked under filesDir/watchface, shown as a tile, saved to the
 * DataStore and loaded again after recreate. Other cases cover zips that are refused, the
 * VelaGenBridge the app's WebView page calls for files, pickers, builds and going back, and the
 * dialog's link edit, reset and uninstall. forgetApps resets the shared list and store after each
 * test.
 */
package com.example.VelaGen

import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.ExperimentalCoroutinesApi
import com.example.VelaGen.ui.VelaGenBridge
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MoreAppsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity
    /**
     * The zip's top folder, watchface, unpacked under filesDir.
     */
    private val appDir get() = File(activity.filesDir, "watchface")

    /**
     * info defaults to a complete info.json; null leaves it out of the zip, which the app then
     * refuses.
     */
    private fun addApp(info: String? = """{"name":"表盘","version":"1.0","description":"自制表盘","author":"me","link":"https://vela.example/app"}""") {
        val entries = toolkitEntries("watchface") + mapOf(
            "watchface/vela-gen/index.html" to "<html></html>",
            "watchface/src/common/logo.png" to "png",
            "watchface/node_modules/aiot-toolkit/lib/commands/compile.js" to FAKE_COMPILE,
        ) + (info?.let { mapOf("watchface/vela-gen/info.json" to it) } ?: emptyMap())
        grantPickPermissions(activity)
        rule.onNodeWithText("添加").performClick()
        // The add tile starts a picker for result; the test waits until it has, then answers it
        // with the zip.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        answerPicker(activity, zip(File(activity.cacheDir, "app.zip"), entries))
    }

    private fun addAppAndWaitForItsTile() {
        addApp()
        // Install is asynchronous, so the wait is on the ViewModel list before the tile is looked
        // for.
        waitFor { StatesViewModel.velaAppFlow.any { it.name == "表盘" } }
        rule.onNodeWithText("自制表盘").assertExists()
    }

    /**
     * Searches the view tree depth first and returns the first WebView it finds.
     */
    private fun webView(view: View = activity.window.decorView): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Forgets the apps of this test: StatesViewModel and the store outlive an activity. The store
     * runs an edit's transform on its caller's thread, so the main looper keeps running meanwhile.
     */
    @After
    fun forgetApps() {
        // Pending saves are drained first, or a save taken after the clear would write the apps
        // back.
        waitFor { dataStoreChannel.isEmpty }
        val store = activity.velaDataStore
        val cleared = GlobalScope.async(Dispatchers.IO) { store.edit { it.clear() } }
        waitFor { cleared.isCompleted }
        StatesViewModel.velaAppFlow.clear()
    }

    private fun stored(text: String): Boolean {
        val store = activity.velaDataStore
        // Reads the raw JSON string under the key the app uses, vela_apps.
        val apps = GlobalScope.async(Dispatchers.IO) { store.data.first()[stringPreferencesKey("vela_apps")] }
        waitFor { apps.isCompleted }
        // A missing key counts as not stored.
        return apps.getCompleted()?.contains(text) == true
    }

    @Test
    fun addedAppShowsATileThatIsStoredAcrossRestarts() {
        addAppAndWaitForItsTile()
        waitFor { stored("自制表盘") }
        // The list is emptied before recreate, so the tile can only come back from the store.
        StatesViewModel.velaAppFlow.clear()
        rule.activityRule.scenario.recreate()
        waitFor { StatesViewModel.velaAppFlow.any { it.name == "表盘" } }
        rule.onNodeWithText("表盘").assertExists()
    }

    @Test
    fun zipWithoutInfoIsRefusedAndRemoved() {
        addApp(info = null)
        waitFor { ShadowToast.showedToast("无效的打包环境") }
        assertFalse(appDir.exists())
        // An info.json holding only name and version is refused with a different message.
        addApp(info = """{"name":"表盘","version":"1.0"}""")
        waitFor { ShadowToast.showedToast("info异常") }
    }

    @Test
    fun bridgeAnswersThePageAndBuildsTheApp() {
        addAppAndWaitForItsTile()
        StatesViewModel.changeLink("表盘", "")
        rule.onNodeWithText("表盘").performClick()
        rule.waitForIdle()
        val page = shadowOf(webView()!!)
        val app = StatesViewModel.velaAppFlow.first { it.name == "表盘" }
        assertEquals("file:///${app.path}/vela-gen/index.html", page.lastLoadedUrl)
        assertFalse(webView()!!.settings.allowFileAccessFromFileURLs || webView()!!.settings.allowUniversalAccessFromFileURLs)
        val bridge = page.getJavascriptInterface("VelaGenBridge") as VelaGenBridge

        // A PNG on disk, base64 encoded the way a page sends it.
        val png = Base64.encodeToString(pngFile(File(activity.cacheDir, "p.png")).readBytes(), Base64.NO_WRAP)
        // A page's calls arrive on the WebView's own thread, not on the main one.
        thread {
            bridge.writeText("data/note.txt", "你好")
            bridge.writeImage("img/p.png", png, 8, 6)
            bridge.loadSrcText("src/manifest.json", "m1")
        }.join()
        // Paths are relative to the app folder, so data/note.txt ends up at appDir/data/note.txt.
        waitFor { File(appDir, "data/note.txt").length() > 0 && File(appDir, "img/p.png").length() > 0 }
        // loadSrcText answers by evaluating JavaScript that carries the id m1 and the file's text,
        // which here contains com.example.app.
        waitFor { page.lastEvaluatedJavascript?.contains("m1") == true }
        assertTrue(page.lastEvaluatedJavascript.contains("com.example.app"))
        assertEquals("你好", File(appDir, "data/note.txt").readText())

        // loadText opens a picker; the picked JSON comes back escaped inside a JavaScript string,
        // so {"k":1} shows as {\"k\":1}.
        bridge.loadText("t1")
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        answerPicker(activity, File(activity.cacheDir, "a.json").apply { writeText("{\"k\":1}") })
        waitFor { page.lastEvaluatedJavascript?.contains("t1") == true }
        assertTrue(page.lastEvaluatedJavascript.contains("{\\\"k\\\":1}"))

        bridge.loadImage("i1")
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        answerPicker(activity, pngFile(File(activity.cacheDir, "q.png")))
        waitFor { page.lastEvaluatedJavascript?.contains("i1") == true }
        // Width and height of the picked picture arrive as strings, here 40 and 20.
        assertTrue(page.lastEvaluatedJavascript.contains("\"w\":\"40\",\"h\":\"20\""))
        // With invalid image data no longer allowed, the text file fails to decode and the app
        // shows 图片异常.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        bridge.loadImage("i2")
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        answerPicker(activity, File(activity.cacheDir, "broken.png").apply { writeText("not a picture") })
        waitFor { ShadowToast.showedToast("图片异常") }

        // The build saves dist/<package>.rpk to Downloads; the compile script in this zip writes
        // the app name into it.
        bridge.buildAppWithName("新表盘", "com.example.watch")
        waitFor { savedDownloads(activity).isNotEmpty() }
        assertEquals(listOf("com.example.watch.rpk"), savedDownloads(activity))
        assertEquals("新表盘", File(appDir, "dist/com.example.watch.rpk").readText())

        // back returns to home, recognised by the add tile.
        bridge.back()
        waitFor { rule.onAllNodes(androidx.compose.ui.test.hasText("添加")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun dialogEditsAndResetsTheLinkAndUninstalls() {
        addAppAndWaitForItsTile()
        rule.onNodeWithText("表盘").performTouchInput { longClick() }
        rule.onNodeWithText("作者:me").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("https://vela.example/new")
        rule.onNode(hasSetTextAction()).assert(hasText("https://vela.example/new"))
        // After cancel the test waits for the new link in the store, then recreates to check that
        // it is loaded back.
        rule.onNodeWithText("取消").performClick()
        waitFor { stored("https://vela.example/new") }
        StatesViewModel.velaAppFlow.clear()
        rule.activityRule.scenario.recreate()
        waitFor { StatesViewModel.velaAppFlow.firstOrNull { it.name == "表盘" }?.link == "https://vela.example/new" }

        rule.onNodeWithText("表盘").performTouchInput { longClick() }
        // Reset restores rawLink, the link from info.json, in both the field and the ViewModel.
        rule.onNodeWithText("重置链接").performClick()
        rule.onNode(hasSetTextAction()).assert(hasText("https://vela.example/app"))
        assertEquals("https://vela.example/app", StatesViewModel.velaAppFlow.first { it.name == "表盘" }.link)
        // A tap only toasts; the long press that follows removes the app from the list and deletes
        // its folder.
        rule.onNodeWithText("卸载").performClick()
        waitFor { ShadowToast.showedToast("长按卸载") }
        rule.onNodeWithText("卸载").performTouchInput { longClick() }
        waitFor { StatesViewModel.velaAppFlow.none { it.name == "表盘" } }
        assertFalse(appDir.exists())
    }
}
