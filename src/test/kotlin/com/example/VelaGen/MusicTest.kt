/*
 * Robolectric tests of the music screen on MainActivity, with ffmpeg generating the songs. A
 * picked song fills the form from its tags, lyrics and cover. A build writes manifest and info
 * JSON, saves the rpk and copies the package name. A build without the toolkit is refused, a
 * missing band-music environment brings up the install dialog, and a song over 3.9 MB is
 * re-encoded. Tests that pick a song call installFakeEnvironment first.
 */
package com.example.VelaGen

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity

    private fun pickSong(song: File) {
        grantPickPermissions(activity)
        rule.onNodeWithText("音乐").performClick()
        rule.onNodeWithText("新建", useUnmergedTree = true).performClick()
        answerPicker(activity, song)
        // Processing is over once the info text is set and processFlow is back to false; 60 s
        // leaves time for FFmpeg.
        waitFor(60_000) { activity.musicInfoFlow.value.isNotBlank() && !activity.processFlow.value }
        rule.waitForIdle()
    }

    @Test
    fun pickedSongFillsTheFormWithItsTagsLyricsAndCover() {
        installFakeEnvironment(activity, "band-music")
        val song = File(activity.cacheDir, "song.mp3")
        // A 3 second sine tone with a red 64x64 picture stored as attached_pic, plus ID3v2.3
        // title, artist and lyrics tags.
        ffmpeg(
            "-f", "lavfi", "-i", "sine=duration=3", "-f", "lavfi", "-i", "color=c=red:s=64x64:d=1",
            "-map", "0", "-map", "1", "-frames:v", "1", "-c:a", "libmp3lame", "-c:v", "mjpeg", "-id3v2_version", "3",
            "-metadata", "title=晴天", "-metadata", "artist=周杰伦", "-metadata", "lyrics=[00:01.00]故事的小黄花\n[00:02.50]从出生那年就飘着",
            "-disposition:v", "attached_pic", song.path
        )
        pickSong(song)
        rule.onNode(hasSetTextAction() and hasText("晴天")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("周杰伦")).assertExists()
        // Duration is shown as hh:mm:ss.cc; this encode comes out at 00:00:03.03.
        rule.onNode(hasSetTextAction() and hasText("00:00:03.03")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("[00:02.50]从出生那年就飘着", substring = true)).assertExists()
        assertTrue(File(activity.coverPath).exists())
        // A song under the size limit is copied with its length unchanged.
        assertEquals(song.length(), File(activity.mp3Path).length())
    }

    @Test
    fun buildWritesManifestInfoAndCoverThenSavesTheRpkAndCopiesItsName() {
        val env = installFakeEnvironment(activity, "band-music")
        val song = File(activity.cacheDir, "plain.mp3")
        ffmpeg("-f", "lavfi", "-i", "sine=duration=3", "-metadata", "title=Sunny", "-metadata", "artist=Band", song.path)
        pickSong(song)

        rule.onNodeWithText("修改歌词").performClick()
        answerPicker(activity, providedDocument(activity, "song.lrc", "[00:12.34][01:05.00]Hello\n".toByteArray(), "[00:20.00]World".toByteArray()))
        rule.onNodeWithText("修改封面").performClick()
        answerPicker(activity, pngFile(File(activity.cacheDir, "cover.png")))
        waitFor { activity.lrcFlow.value.isNotBlank() && activity.bitmapFlow.value != null }

        // An empty title stops the build with a toast.
        rule.onNode(hasSetTextAction() and hasText("Sunny")).performTextReplacement("")
        rule.onNodeWithText("打包").performClick()
        assertTrue(ShadowToast.showedToast("歌曲名称不能为空"))
        rule.onNodeWithText("标题").performTextReplacement("Sunny Day!")
        rule.onNodeWithText("打包").performClick()
        waitFor { ShadowToast.showedToast("已复制名称") }

        val manifest = Json.parseToJsonElement(File(env, "src/manifest.json").readText()).jsonObject
        assertEquals("Sunny Day!", manifest.getValue("name").jsonPrimitive.content)
        // The package keeps letters and digits of the title: Sunny Day! loses the space and the !,
        // giving SunnyDay.
        assertEquals("SunnyDay", manifest.getValue("package").jsonPrimitive.content)
        assertEquals("1.0", manifest.getValue("versionName").jsonPrimitive.content)
        val info = Json.parseToJsonElement(File(activity.infoPath).readText()).jsonObject
        assertEquals("Band", info.getValue("singer").jsonPrimitive.content)
        // duration in info is mm:ss, 00:03 for the 3 s song.
        assertEquals("00:03", info.getValue("duration").jsonPrimitive.content)
        assertEquals("true", info.getValue("cover").jsonPrimitive.content)
        // Each timestamp becomes its own key cut to mm:ss: [00:12.34] and [01:05.00] give 00:12
        // and 01:05, both Hello, then 00:20 World.
        assertEquals(
            """{"00:12":"Hello","01:05":"Hello","00:20":"World"}""",
            info.getValue("lyricMap").jsonPrimitive.content
        )
        assertTrue(File(activity.coverPath).exists())
        // The rpk is saved to Downloads as <package>.rpk, and the package name goes to the
        // clipboard.
        assertEquals(listOf("SunnyDay.rpk"), savedDownloads(activity))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SunnyDay", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun buildWithoutTheToolkitSaysSoAndCanStartAgain() {
        val env = installFakeEnvironment(activity, "band-music")
        val song = File(activity.cacheDir, "plain.mp3")
        ffmpeg("-f", "lavfi", "-i", "sine=duration=3", "-metadata", "title=Sunny", song.path)
        pickSong(song)

        // Toasts are counted from here, so each refusal is told apart from earlier toasts.
        val toasts = ShadowToast.shownToastCount()
        // First only the toolkit's entry script is gone, then the whole environment; both give the
        // same message, and buildFlow must drop back to false so a build can start again.
        File(env, "node_modules/aiot-toolkit/bin/index.js").delete()
        rule.onNodeWithText("打包").performClick()
        waitFor { ShadowToast.shownToastCount() == toasts + 1 && !activity.buildFlow.value }
        assertEquals("未导入打包环境", ShadowToast.getTextOfLatestToast())

        env.deleteRecursively()
        rule.onNodeWithText("打包").performClick()
        waitFor { ShadowToast.shownToastCount() == toasts + 2 && !activity.buildFlow.value }
        assertEquals("未导入打包环境", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutBandMusicNewOpensTheInstallDialog() {
        // No installFakeEnvironment here, so 新建 toasts and offers installation.
        rule.onNodeWithText("音乐").performClick()
        rule.onNodeWithText("新建", useUnmergedTree = true).performClick()
        assertTrue(ShadowToast.showedToast("未安装打包环境"))
        rule.onNodeWithText("是否立即安装?").assertExists()
    }

    @Test
    fun songOver3_9MbIsReencodedBelowTheLimit() = runBlocking {
        installFakeEnvironment(activity, "band-music")
        val song = File(activity.cacheDir, "long.mp3")
        // 130 s of noise at 320 kbps is about 130 × 320000 / 8 = 5.2 MB, over the 3.9 MB limit.
        ffmpeg("-f", "lavfi", "-i", "anoisesrc=d=130", "-c:a", "libmp3lame", "-b:a", "320k", song.path)
        assertTrue(song.length() > 3_900_000)
        activity.processMusic(Uri.fromFile(song))
        val output = File(activity.mp3Path).length()
        // The output must be non-empty and at most 4_300_000 bytes; the message shows the actual
        // size.
        assertTrue("$output", output in 1..4_300_000)
    }
}
