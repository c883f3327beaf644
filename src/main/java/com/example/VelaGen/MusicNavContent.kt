/*
 * Shows the music screen and connects its callbacks to the activity's flows, file pickers and
 * build pipeline. The install dialog flag is shared: one effect opens it when nothing is
 * installed, and InstallStateCollector closes it. The build callback first patches babel-loader
 * and makes its cache folder. It then starts an IO coroutine that checks that the toolkit is
 * present and rewrites the manifest's package and name. It writes an info JSON with the parsed
 * lyrics and an optional scaled cover, then calls buildRpkAndCopy. buildFlow is raised at the
 * start of that job, and it is lowered on the early returns and after the build call.
 */
package com.example.VelaGen

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.example.VelaGen.data.MusicItem
import com.example.VelaGen.ui.MusicScreen
import com.example.VelaGen.utils.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Holds the activity whose flows, paths and actions the screen uses, and the scope that runs the
 * build outside composition; invoke is the composable itself.
 */
class MusicNavContent(
    private val activity: MainActivity,
    private val coroutineScope: CoroutineScope,
) {


    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("SuspiciousIndentation")
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {

        // Remembered across recompositions and passed to the screen, the pick action and the
        // collector, so all of them read and write the same flag.
        val showInstallDialog = remember { mutableStateOf(false) }
        val installState = activity.installStateFlow.collectAsState()

        val startValue by activity.musicInfoFlow.collectAsState()

        val processState = activity.processFlow.collectAsState()

        // Keyed on the State holder from collectAsState, which stays the same object, not on its
        // value. So this runs when the screen enters composition and opens the dialog only if
        // nothing is installed at that moment.
        LaunchedEffect(installState) {
            if (!activity.installStateFlow.value && !showInstallDialog.value) {
                showInstallDialog.value = true
            }
        }
        // Closes the install dialog once an import has ended.
        LaunchedEffect(showInstallDialog) { InstallStateCollector(activity, showInstallDialog)(this) }

        MusicScreen(
            resId = R.raw.music,
            loadingResId = R.raw.loading,
            installDialogShow = showInstallDialog,
            pickFile = PickAudioAction(activity, showInstallDialog),
            pickZip = ReinstallAction(activity),
            install = ImportPackageAction(activity),
            installing = activity.installStateFlow.collectAsState(),
            processState = processState,
            buildFlow = activity.buildFlow,
            musicInfoFlow = activity.musicInfoFlow,
            build = { musicItem: MusicItem, bitmap: Bitmap? ->
                //modify babel-loader
                val babelLoaderFile = File(activity.musicNodeDir + "/node_modules/babel-loader/lib/index.js")
                // Without the environment there is nothing to modify; the build below says so.
                if (babelLoaderFile.exists()) {
                    // Turning const into let makes the destructured bindings reassignable. The
                    // text inserted after let result; then assigns cacheDirectory to a folder
                    // under musicNodeDir. The file is patched again on each build.
                    var content = babelLoaderFile.readText()
                    content = content.replace("const {", "let {")
                    content =  content.replace("let result;","let result;cacheDirectory = \"${activity.musicNodeDir}/node_modules/.cache/babel-loader\";")
                    babelLoaderFile.writeText( content)
                }

                val createCacheDir = File(
                    activity.applicationContext.filesDir.absolutePath + "/band-music" + "/node_modules/.cache/babel-loader")
                         if (!createCacheDir.exists()) {createCacheDir.mkdir()
                 }


                Log.i("TAG", "onbuild $musicItem $bitmap")
                coroutineScope.launch(Dispatchers.IO) {

                    // Raised before the checks so the screen shows the busy state at once; each
                    // return below lowers it again.
                    activity.buildFlow.value = true
                    // Without the node directory nothing can be compiled. The missing import is
                    // shown on the main thread instead, the busy flag is cleared, and the user has
                    // to start the build again.
                    if (!File(activity.musicNodeDir).exists()) {
                        withContext(Dispatchers.Main) {
                            ImportMissingToast(activity)(this)
                        }
                        activity.buildFlow.value = false
                        return@launch
                    }


                    val compilerJs = File(activity.musicNodeDir+"/node_modules/aiot-toolkit/bin/index.js")
                    if (!compilerJs.exists()) {
                        withContext(Dispatchers.Main) {
                            ImportMissingToast(activity)(this)
                        }
                        activity.buildFlow.value = false
                        return@launch
                    }


                    val compilerFile = compilerJs.readText()


                     // The whole compiler script text is pushed to the log flow, not just its
                     // path.
                     activity.statesViewModel.logFlow.value = "compilerJs: $compilerFile"

                    val buildTimes = System.currentTimeMillis()

                    val manifestFile = File(activity.musicManifestPath)
                    if (manifestFile.exists()) {
                        val json = manifestFile.readText()
                        val manifest = Json.parseToJsonElement(json)
                        // getValue throws if the manifest lacks either key, which ends the
                        // coroutine before the try block below; these two values are only logged.
                        val manifestPackage = manifest.jsonObject.getValue("package")
                        val manifestName = manifest.jsonObject.getValue("name")
                        Log.i("TAG", "manifest package: $manifestPackage")
                        Log.i("TAG", "manifest name: $manifestName")
                        // The package id is the cleaned song name, the same string later passed to
                        // buildRpkAndCopy, while the display name keeps the raw text.
                        val packageName = FileUtils.clearName(musicItem.name)
                        val name = musicItem.name
                        val manifestMap: MutableMap<String, JsonElement> = manifest.jsonObject.toMutableMap()
                        manifestMap["package"] = JsonPrimitive(packageName)
                        manifestMap["name"] = JsonPrimitive(name)
                        val manifestJson = Json(builderAction = JsonPrettyPrint).encodeToString(
                            manifestMap
                        )
                        manifestFile.writeText(manifestJson)
                    }

                    val resultMap = mutableMapOf<String, String>()
                    resultMap["name"] = musicItem.name
                    resultMap["singer"] = musicItem.singer
                    // Takes the part before the first dot, then characters 3 to 7. For example,
                    // 00:03:45.120 becomes 00:03:45 and then 03:45. Anything shorter than eight
                    // characters before the dot makes substring throw.
                    resultMap["duration"] = musicItem.duration.split(".")[0].substring(3, 8)
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    val now = LocalDateTime.now()
                    val format = now.format(formatter)
                    resultMap["build"] = format
                    //解析lyrics
                    val lyricMap = mutableMapOf<String, String>()
                    // Only lines with both brackets count. For example, [00:12.34][01:05.00]Hello
                    // splits on ] into [00:12.34, [01:05.00 and Hello. The last part is the lyric,
                    // and each bracketed part loses [ and its fraction, giving 00:12 and 01:05,
                    // both mapped to Hello. A repeated timestamp keeps the later line, and a line
                    // ending in ] maps to an empty lyric.
                    musicItem.lyrics.split("\n").forEach { lineStr ->
                        if (lineStr.contains("[") && lineStr.contains("]")) {
                            val parts = lineStr.split("]")
                            val lyric = parts.last()
                            val times = parts.filter { it.contains("[") }.map {
                                it.replace("[", "").split(".")[0]
                            }
                            times.forEach {

                                lyricMap[it] = lyric
                            }
                        }
                    }
                    // The lyric map is stored as a JSON string nested inside the string-only
                    // result map, next to the raw lyrics.
                    resultMap["lyricMap"] = Json.encodeToString(lyricMap)
                    resultMap["lyrics"] = musicItem.lyrics
                    // Stored as the text true or false: true when the item already names a
                    // non-blank cover or a new bitmap was picked.
                    resultMap["cover"] = ((musicItem.cover?.isNotBlank() == true) || bitmap != null).toString()


                    // Publishing the serialized item updates the screen's startValue and
                    // musicInfoFlow collectors.
                    activity.musicInfoFlow.value = Json.encodeToString(musicItem)


                    val resultJson = Json.encodeToString(resultMap)
                    Log.i("TAG", "infoJson: $resultJson")
                    // The info file is removed and recreated so it holds only this build's JSON.
                    val infoFile = File(activity.infoPath)
                    if (infoFile.exists()) {
                        infoFile.delete()
                    }
                    infoFile.createNewFile()
                    infoFile.writeText(resultJson)
                    if (bitmap != null) {
                        val coverFile = File(activity.coverPath)
                        if (coverFile.exists()) {
                            coverFile.delete()
                        }
                        // Always scaled to 300 by 300 whatever the source aspect ratio; PNG is
                        // lossless, so the quality of 100 has no effect.
                        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true)
                        val fos = FileOutputStream(coverFile)
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        fos.close()
                    }

                    try {
                        // The busy flag is lowered on success, and in the catch it is lowered
                        // before the failure is shown on the main thread.
                        activity.buildRpkAndCopy(activity.musicNodeDir,
                            FileUtils.clearName(musicItem.name)
                        )
                        activity.buildFlow.value = false
                    } catch (e: Exception) {
                        Log.e("TAG", "build err: ${e.message}")
                        e.printStackTrace()
                        activity.buildFlow.value = false
                        withContext(Dispatchers.Main) {
                            showBuildFailure(activity)
                        }
                    }
                }

            },
            lrcFlow = activity.lrcFlow,
            bitmapFlow = activity.bitmapFlow,
            pickLyrics = { activity.pickFile("*/*") },
            pickCover = { activity.pickFile("image/*") }
        )


    }
}
