/*
 * Carries out requests from the web page bridge: reading and writing text or image files under
 * filesDir/velaRoot, opening the document picker, rebuilding the app package and going back.
 * onBridgeMessage splits incoming events, sending CallBackText and CallBackImage answers to
 * velaGenBridgePageChannel and every other event to onVelaGenBridgeEvent. Load requests store
 * their id in webviewLoadTextId or webviewLoadImageId before anything else happens. File writes
 * and builds run in lifecycleScope coroutines, and a write is refused unless isInsideDir accepts
 * the target as lying within the velaRoot folder.
 */
package com.example.VelaGen

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.VelaGen.ui.VelaGenBridgeEvent
import com.example.VelaGen.ui.velaGenBridgePageChannel
import com.example.VelaGen.ui.velaGenBridgeChannel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads, picker launches and Back run on the caller's thread, while writes and builds move into
 * coroutines; an event type with no branch here is ignored.
 */
fun MainActivity.onVelaGenBridgeEvent(event: VelaGenBridgeEvent) {
    Log.i("TAG","VelaGenBridgeFlow: $event")
    if (event is VelaGenBridgeEvent.LoadText) {
        // The id is stored before branching, so it is kept even when the read fails or the picker
        // is used instead.
        webviewLoadTextId = event.id
        if (event.path != null) {
            // event.path is relative to the velaRoot folder; for example, "src/a.js" gives
            // filesDir/velaRoot/src/a.js.
            val file = File("${applicationContext.filesDir.absolutePath}/$velaRoot/${event.path}")
            // Only a file inside the app's own folder is read.
            if (file.exists() && isInsideDir(File(applicationContext.filesDir, velaRoot), file)) {
                val text = file.readText()
                velaGenBridgeChannel.trySend(VelaGenBridgeEvent.CallBackText(text, event.id))
            } else {
                Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show()
            }
        } else {
            // With no path, the user picks a document of any type instead, and no text is sent
            // back from this branch.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "*/*"
            pickFileLauncher.launch(intent)
        }
    } else if (event is VelaGenBridgeEvent.LoadImage) {
        webviewLoadImageId = event.id
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "image/*"
        pickFileLauncher.launch(intent)
    } else if (event is VelaGenBridgeEvent.WriteText) {
        Log.i("TAG", "VelaGenBridgeFlow: ${event.path} ${event.content}")
        val path = "${applicationContext.filesDir.absolutePath}/$velaRoot/${event.path}"
        Log.i("TAG", "write path: $path")
        val file = File(path)
        // Only a file inside the app's own folder is written.
        if (!isInsideDir(File(applicationContext.filesDir, velaRoot), file)) return

        // The path check runs before launching, so a rejected path never starts a coroutine; the
        // write itself runs on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            writeTextFile(file, event, this@onVelaGenBridgeEvent)
        }

    } else if (event is VelaGenBridgeEvent.WriteImage) {
        val path = "${applicationContext.filesDir.absolutePath}/$velaRoot/${event.path}"
        Log.i("TAG", "write path: $path")
        val file = File(path)
        // Only a file inside the app's own folder is written.
        if (!isInsideDir(File(applicationContext.filesDir, velaRoot), file)) return

        lifecycleScope.launch(Dispatchers.IO) {
            writeImageFile(file, event, this@onVelaGenBridgeEvent)
        }
    } else if (event is VelaGenBridgeEvent.BuildAppWithName) {
        Toast.makeText(this, "正在打包", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            Log.i("TAG", "buildApp: $event")
            delay(100)
            val path = "${applicationContext.filesDir.absolutePath}/$velaRoot"
            Log.i("TAG", "buildApp path: $path")
            val manifestFile = File("$path/src/manifest.json")
            // Without src/manifest.json, the build ends silently after the toast.
            if (!manifestFile.exists()) {
                return@launch
            }

            Log.i("TAG", "manifestFile: ${manifestFile.readText()}")
            val manifestContent = manifestFile.readText()
            try {
                val manifestJson = Json.parseToJsonElement(manifestContent)
                // Values given with the event override the ones in the manifest
                val name =
                    event.name ?: manifestJson.jsonObject.getValue("name").jsonPrimitive.content
                val packageName = event.packageName
                    ?: manifestJson.jsonObject.getValue("package").jsonPrimitive.content

                // The parsed object is copied into a mutable map, so only name and package change
                // while every other manifest key keeps its value and order.
                val newManifestJson = manifestJson.jsonObject.toMutableMap()
                newManifestJson["name"] = JsonPrimitive(name)
                newManifestJson["package"] = JsonPrimitive(packageName)

                // The manifest is written back pretty-printed, so its original spacing is not
                // kept.
                val format = Json { prettyPrint = true }
                val newManifest =
                    format.encodeToString(
                        MapSerializer(
                            String.serializer(),
                            JsonElement.serializer()
                        ), newManifestJson
                    )

                manifestFile.writeText(newManifest)

                buildRpkAndCopy(path, packageName)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showBuildFailure(this@onVelaGenBridgeEvent)
                }
            }
        }
    } else if (event is VelaGenBridgeEvent.BuildApp) {

        Toast.makeText(this, "正在打包", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch(Dispatchers.IO) {
            val path = "${applicationContext.filesDir.absolutePath}/$velaRoot"
            Log.i("TAG", "buildApp path: $path")
            val manifestFile = File("$path/src/manifest.json")
            if (!manifestFile.exists()) {
                return@launch
            }
            // Unlike BuildAppWithName, this reads the manifest as it is and never rewrites it.
            val manifestContent = manifestFile.readText()
            val manifestJson = Json.parseToJsonElement(manifestContent)
            val packageName = manifestJson.jsonObject.getValue("package").jsonPrimitive.content

            buildRpkAndCopy(path, packageName)

        }
    } else if (event is VelaGenBridgeEvent.Back) {
        // Back goes to the activity's back dispatcher, as if the user had pressed back.
        onBackPressedDispatcher.onBackPressed()
    }
}

/**
 * The page's requests go to onVelaGenBridgeEvent; the answers go on to the page.
 */
fun onBridgeMessage(activity: MainActivity, event: VelaGenBridgeEvent) {
    if (event is VelaGenBridgeEvent.CallBackText || event is VelaGenBridgeEvent.CallBackImage) {
        velaGenBridgePageChannel.trySend(event)
    } else {
        activity.onVelaGenBridgeEvent(event)
    }
}

fun writeTextFile(file: File, event: VelaGenBridgeEvent.WriteText, activity: MainActivity) {
    // Missing parent folders are created first, so a new nested path such as
    // "src/pages/new/index.ux" works on its first write; an existing file is overwritten.
    file.parentFile?.mkdirs()
    file.writeText(event.content)
}

fun writeImageFile(file: File, event: VelaGenBridgeEvent.WriteImage, activity: MainActivity) {
    // Only the text after the first comma is decoded, so "data:image/png;base64,XXXX" yields XXXX;
    // a string with no comma is decoded whole.
    val bytes = Base64.decode(event.content.substringAfter(","), Base64.DEFAULT)
    // Bytes that do not form an image end the write with no file created.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
    file.parentFile?.mkdirs()
    FileOutputStream(file).use {
        // The image is scaled to exactly event.w by event.h, whatever its own aspect ratio, and
        // stored as PNG, for which the quality value of 100 has no effect.
        Bitmap.createScaledBitmap(bitmap, event.w, event.h, true).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
}

/**
 * This is called on the main thread; the BuildAppWithName catch switches to Dispatchers.Main
 * before calling it.
 */
fun showBuildFailure(activity: MainActivity) {
    Toast.makeText(activity, "打包失败", Toast.LENGTH_SHORT).show()
}
