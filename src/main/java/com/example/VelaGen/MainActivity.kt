/*
 * Starts an embedded Node.js runtime from bundled assets and sends the files the user picks into
 * steps that build rpk packages. onCreate first fixes the paths under filesDir and starts
 * collectors for the bridge and more-app channels. It then copies the nodejs-project assets,
 * launches Node through the native startNodeWithArguments and sets the Compose content. Files
 * chosen through pickFile come back to pickFileLauncher, which dispatches them by extension and by
 * the screen last set in router. unzip unpacks archives into filesDir, processMusic uses FFmpegKit
 * to probe and transcode audio into the band-music project, and buildRpkAndCopy asks a local HTTP
 * endpoint for a build and saves the first output.
 */
package com.example.VelaGen

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import com.arthenica.ffmpegkit.FFmpegKit
import com.example.VelaGen.data.MusicItem
import com.example.VelaGen.http.client
import com.example.VelaGen.ui.MoreAppEvent
import com.example.VelaGen.ui.TextInfo
import com.example.VelaGen.ui.VelaApp
import com.example.VelaGen.ui.moreAppChannel
import com.example.VelaGen.ui.velaGenBridgeChannel
import com.example.VelaGen.utils.FileUtils
import com.example.VelaGen.utils.getCover
import com.example.bandReader.ui.theme.VelaGenTheme
import com.permissionx.guolindev.PermissionX
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MainActivity : AppCompatActivity() {
    var _startedNodeAlready = false
    lateinit var navController: NavController
    var nodeThread: Thread? = null
    var pickType: PickType? = null
    /**
     * Refers to the StatesViewModel object itself, not to a per-activity instance, so its logFlow
     * is shared with every other user of that object.
     */
    val statesViewModel = StatesViewModel
    var helloNodeDir = ""
    var musicNodeDir = ""
    /**
     * The four paths below stay empty until onCreate fills them from filesDir, so any code that
     * reads them must run after onCreate.
     */
    var coverPath = ""
    var mp3Path = ""
    var infoPath = ""
    val installStateFlow = MutableStateFlow(false)
    val musicInfoFlow = MutableStateFlow("")
    var musicManifestPath = ""
    val pickTime = MutableStateFlow(0L)
    val processFlow = MutableStateFlow(false)
    val buildFlow = MutableStateFlow(false)
    val lrcFlow = MutableStateFlow("")
    val bitmapFlow = MutableStateFlow<Bitmap?>(null)
    /**
     * Holds the last route passed to router; pickFileLauncher reads it to decide what a non-zip
     * file is used for.
     */
    var screen = ""
    var velaRoot = ""
    var webviewLoadTextId = ""
    var webviewLoadImageId = ""
    var webviewPath = ""
    var readerUri = MutableStateFlow(TextInfo(Uri.EMPTY,""))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The paths are set before any coroutine is launched, because startNode and the file
        // handlers read them from background threads.
        helloNodeDir = applicationContext.filesDir.absolutePath + "/nodejs-project"
        musicNodeDir = applicationContext.filesDir.absolutePath + "/band-music"
        coverPath = "$musicNodeDir/src/common/cover.png"
        mp3Path = "$musicNodeDir/src/common/output.mp3"
        infoPath = "$musicNodeDir/src/common/info.json"
        musicManifestPath = "$musicNodeDir/src/manifest.json"

        lifecycleScope.launch {
            // collectLatest cancels the handler for a bridge message if a newer message arrives
            // before it finishes.
            velaGenBridgeChannel.receiveAsFlow().collectLatest {
               onBridgeMessage(this@MainActivity,it)
            }
        }

        // The more-app events are collected on the IO dispatcher, so onMoreAppEvent runs off the
        // main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            moreAppChannel.receiveAsFlow().collectLatest {
                onMoreAppEvent(it)
            }
        }
        lifecycleScope.launch { runDataStore() }
        // 启动服务
        lifecycleScope.launch(Dispatchers.IO) {
            startNode(arrayOf("node", "$helloNodeDir/main.js"))
        }
        setContent {
            VelaGenTheme(true) {
               MainContent(this@MainActivity)
            }
        }
    }


    /**
     * Stores path (or an empty string for null) in velaRoot and the route in screen, and clears
     * the last music info before it navigates. navController is lateinit, so calling this before
     * it is assigned throws UninitializedPropertyAccessException.
     */
    fun router(route: String, path: String? = null) {
        Log.i("TAG", "router: $route path: $path")
        velaRoot = path ?: ""
        screen = route
        musicInfoFlow.value = ""
        navController.navigate(route)
    }

    /**
     * Registered as a property initializer so that registration happens while the activity is
     * being created, as the Activity Result API requires. Results without data, or whose uri
     * FileUtils.getRealPath cannot resolve to a path, end with a toast or with nothing.
     */
    val pickFileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.i("TAG", "url: ${result.data?.data}")
            result.data?.data?.let { uri ->
                val path = FileUtils.getRealPath(this, uri)
                Log.i("TAG", "path: $path")
                if (path == null) {
                    Toast.makeText(this, "文件类型不存在", Toast.LENGTH_SHORT).show()
                    return@registerForActivityResult
                }
// zip打包无需多言，直接解压
                if (path.endsWith(".zip")) {
                    Toast.makeText(this, "正在解压打包环境", Toast.LENGTH_SHORT).show()
                    lifecycleScope.launch(Dispatchers.IO) {
                        processPickedZip(uri)
                    }
                    return@registerForActivityResult
                }
                // Any route other than the three below ignores the picked file. For example, on
                // "music" a file named song.flac goes only to processPickedMusic, and cover.jpg
                // goes only to loadPickedBitmapAgain.
                when (screen) {
                    "reader" -> {
                        if (path.endsWith(".png") || path.endsWith(".jpg")) {
                            lifecycleScope.launch(Dispatchers.IO) {
                                loadPickedBitmap(uri)
                            }
                        } else if (!path.endsWith(".zip")) {
                            // Any other file type on the reader screen is published as a TextInfo
                            // that holds the uri and the last path segment, for example "book.txt"
                            // from "/sdcard/Download/book.txt".
                            readerUri.value =
                                TextInfo(uri, path.split("/").last())
                        }
                    }

                    "music" -> {

                        //需要音乐信息
                        if (path.endsWith(".mp3") || path.endsWith(".flac") || path.endsWith(".m4a")) {
                            lifecycleScope.launch(Dispatchers.IO) {
                                processPickedMusic(uri)
                            }
                        }

                        //需要歌词信息
                        if (path.endsWith(".txt") || path.endsWith(".lrc")) {
                            lifecycleScope.launch(Dispatchers.IO) {
                                readPickedLrc(uri)
                            }
                        }

                        //需要专辑封面
                        if (path.endsWith(".png") || path.endsWith(".jpg")) {
                            lifecycleScope.launch(Dispatchers.IO) {
                                loadPickedBitmapAgain(uri)
                            }
                        }
                    }

                    "webview" -> {

                       // On the webview screen every file that is not a zip is forwarded, whatever
                       // its extension, along with both its resolved path and its uri.
                       lifecycleScope.launch(Dispatchers.IO){
                           sendPickedFile(path, uri)
                       }
                    }


                }
            }
        }


    fun pickFile(type: String = "*/*") {
        PermissionX.init(this)
            .permissions(
                if (Build.VERSION.SDK_INT >= 33) listOf(
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES
                )
                else listOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
            .request { allGranted, _, deniedList ->
                if (allGranted) {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.type = type
                    pickFileLauncher.launch(intent)
                }
            }
    }

    /**
     * Deletes any copy of nodejs-project left from an earlier run, so files removed from the
     * assets do not linger, then copies the bundled project again before Node starts. Exceptions
     * from the native call are logged and not rethrown.
     */
    suspend fun startNode(arguments: Array<String>) {
        if (File(helloNodeDir).exists()) {
            deleteFolderRecursively(File(helloNodeDir))
        }
        copyAssetFolder(
            applicationContext.assets,
            "nodejs-project",
            helloNodeDir
        )

        try {
            startNodeWithArguments(arguments);
        } catch (e: Exception) {
            Log.e("TAG", "startNode: err")
            e.printStackTrace()
        }
    }

    /**
     * Removes the directory tree depth first and returns true only if every deletion succeeded. A
     * failure is recorded without stopping, because the delete call is placed before "&& res" and
     * is therefore always evaluated. Passing a plain file makes listFiles return null, so the !!
     * throws and the method returns false.
     */
    suspend fun deleteFolderRecursively(file: File): Boolean {
        return try {
            var res = true
            for (childFile in file.listFiles()!!) {
                if (childFile.isDirectory) {
                    res = deleteFolderRecursively(childFile) && res
                } else {
                    res = childFile.delete() && res
                }
            }
            // The non-short-circuit "and" means the directory itself is still deleted after a
            // child failed, though that delete fails if children remain.
            res and file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Recursively mirrors an asset path to toPath. AssetManager.list returns an empty array for a
     * file, so an empty result is treated as a single file to copy; otherwise the directory is
     * created and each child is visited with the joined paths. The result is false if any copy
     * failed or anything threw.
     */
    suspend fun copyAssetFolder(
        assetManager: AssetManager,
        fromAssetPath: String,
        toPath: String
    ): Boolean {
        return try {
            val files = assetManager.list(fromAssetPath)
            var res = true

            if (files!!.isEmpty()) {
                // If it's a file, it won't have any assets "inside" it.
                res = copyAsset(
                    assetManager,
                    fromAssetPath,
                    toPath
                ) && res
            } else {
                File(toPath).mkdirs()
                for (file in files) res = copyAssetFolder(
                    assetManager,
                    "$fromAssetPath/$file",
                    "$toPath/$file"
                ) && res
            }
            res
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Opens the asset, creates the target file and streams the bytes into it. The result is true
     * only when the copy and both closes succeed; any exception is logged and returns false.
     */
    suspend fun copyAsset(
        assetManager: AssetManager,
        fromAssetPath: String?,
        toPath: String
    ): Boolean {
        Log.i("TAG", "copyAsset: $fromAssetPath $toPath")
        var `in`: InputStream? = null
        var out: OutputStream? = null
        return try {
            `in` = assetManager.open(fromAssetPath!!)
            File(toPath).createNewFile()
            out = FileOutputStream(toPath)
            copyFile(`in`, out)
            `in`.close()
            out.flush()
            out.close()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @Throws(IOException::class)
    suspend fun copyFile(`in`: InputStream, out: OutputStream) {
        // Copies in 1 KB chunks until read returns -1, writing only the count actually read, so
        // the last partial chunk is not padded.
        val buffer = ByteArray(1024)
        var read: Int
        while (`in`.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
    }

    /**
     * Extracts the zip at the given uri into filesDir and returns its top-level folder with a
     * trailing slash, or an empty string when the stream or archive yields no entries. Entry names
     * are decoded as GBK. The folder name comes from the first entry only, for example "env/" from
     * "env/src/app.js", and an existing folder of that name is deleted first so that old files do
     * not mix with new ones.
     */
    suspend fun unzip(path: Uri): String {

        val inputStream = contentResolver.openInputStream(path)
        val zipInputStream = inputStream?.let { ZipInputStream(it, Charset.forName("GBK")) }
        val privateDir = applicationContext.filesDir.absolutePath
        // 指定解压到应用程序的内部存储目录
        statesViewModel.logFlow.value = "privateDir: $privateDir"

        var zipEntry = zipInputStream?.nextEntry
        var zipRootDir = zipEntry?.name
        if (zipRootDir != null) {
            zipRootDir = zipRootDir.split('/')[0] + "/"
        }

        Log.i("TAG", "zipRootDir $zipRootDir")
        val baseDir = File(privateDir)
        val root = File("$privateDir/$zipRootDir")
        if (root.exists() && isInsideDir(baseDir, root)) {
            root.deleteRecursively()
        }
        statesViewModel.logFlow.value = "zipRootDir: $zipRootDir"
        while (zipEntry != null) {
            val entryName = zipEntry.name
            val file = File("$privateDir/$entryName")
            // Entries whose canonical path lands outside filesDir, such as a name holding "../",
            // are skipped rather than written.
            if (!isInsideDir(baseDir, file)) {
                Log.i("TAG", "skip zip entry: $entryName")
                zipEntry = zipInputStream?.nextEntry
                continue
            }

            if (!zipEntry.isDirectory) {
                // 如果不是目录，则直接解压文件
                val parentDir = file.parentFile
                if (!parentDir.exists()) {
                    parentDir.mkdirs() // 创建父目录
                }

                val outputStream = FileOutputStream(file)
                val buffer = ByteArray(1024)
                var length: Int

                // Reads the current entry until the zip stream returns -1 at the end of that
                // entry, then moves on to the next one.
                while (zipInputStream?.read(buffer).also { length = it!! } != -1) {
                    outputStream.write(buffer, 0, length)
                }

                outputStream.close()
            } else {
                // 如果是目录，则创建目录
                file.mkdirs()
            }
            zipEntry = zipInputStream?.nextEntry
        }
        zipInputStream?.close()
        return zipRootDir ?: ""
    }

    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved before the check. The
     * appended separator matters: with base /data/files, the target /data/files2/a is rejected,
     * and base itself also returns false.
     */
    fun isInsideDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }
    
    suspend fun fuckVela(zipRootDir: String) {
        try {
            if (zipRootDir.isBlank()) return
            val path = applicationContext.filesDir.absolutePath + "/$zipRootDir"
            Log.i("TAG", "PATH $path")
            File("$path/node_modules/@aiot-toolkit/velasim").run {
                if (exists()) {
                    deleteRecursively()
                }
            }

            val packagePath = "$path/node_modules/@aiot-toolkit/packager/lib/plugins/resource-plugin.js"
            val packageFile = File(packagePath)
            assert(packageFile.exists())
            val packageFileContent = packageFile.readText()

            // Each replace matches the exact source text; if a package version has different text,
            // the call leaves the file unchanged rather than failing.
            val sharpRemoved = packageFileContent
                .replace("sharp=require(\"sharp\"),","")
                .replace("&&(e=zipImage(s,o))","")

            packageFile.writeText(sharpRemoved)

            val compilerPackagePath = "$path/node_modules/aiot-toolkit/bin/index.js"
            val compilerPackageFile = File(compilerPackagePath)
            assert(compilerPackageFile.exists())
            val compilerPackageContent = compilerPackageFile.readText()

            val cwdCompilerPackage = compilerPackageContent
                .replace(
                    ".option('--enable-protobuf', 'use protobuf gen binary.bin file')",
                    ".option('--enable-protobuf', 'use protobuf gen binary.bin file')\n.option('--cwd [value]', '')"
                )

            compilerPackageFile.writeText(cwdCompilerPackage)


            val webpackPath = "$path/node_modules/webpack/lib/RuntimeTemplate.js"
            val webpackFile = File(webpackPath)
            assert(webpackFile.exists())
            val content = webpackFile.readText()

            // After the insert, the method returns 'Object(' + trimmed + ')' right after trimming,
            // and both identifier regex tests are replaced by true.
            val replaceRule = content
                .replace(
                    "const trimmed = definition.trim();",
                    "const trimmed = definition.trim();\nreturn 'Object(' + trimmed + ')';"
                )
                .replace("trimmed.match(/^[_\\p{L}][_0-9\\p{L}]*${'$'}/iu)", "true")
                .replace("trimmed.match(/^([_\\p{L}][_0-9\\p{L}]*)?\\(.*\\)${'$'}/iu)","true")

            webpackFile.writeText(replaceRule)


            val babelLoaderPath = "$path/node_modules/babel-loader/lib/index.js"
            val babelLoaderFile = File(babelLoaderPath)
            // Only this patch is guarded by an exists check, so a missing babel-loader is
            // tolerated while the earlier files must be present.
            if (babelLoaderFile.exists()) {
            babelLoaderFile.readText()
                .replace("if (cacheDirectory)","if (false)").apply {
                    babelLoaderFile.writeText(this)
                }
            }
        } catch (e: Exception) {
            statesViewModel.logFlow.value = "removeSharp err: ${e.message}"
            e.printStackTrace()
        }
    }

    /**
     * Turns the picked audio into src/common/output.mp3, an optional 300x300 cover.png and
     * info.json inside the band-music project. Old outputs are deleted first so stale files cannot
     * survive a failed run. The source is always copied to input.mp3 whatever its real format, and
     * FFmpeg's probe log is scanned for metadata.
     */
    suspend fun processMusic(uri: Uri) {
        val coverFile = File(coverPath)
        if (coverFile.exists()) {
            coverFile.delete()
        }
        val mp3File = File(mp3Path)
        if (mp3File.exists()) {
            mp3File.delete()
        }
        val m4aFile = File(applicationContext.filesDir.toString() + "/output.m4a")
        if (m4aFile.exists()) {
            m4aFile.delete()
        }
        var musicItem = MusicItem(


        )

// 获取文件的输入流
        val inputStream: InputStream? = contentResolver.openInputStream(uri)
        val file = File(applicationContext.filesDir, "input.mp3")
        val outputStream = FileOutputStream(file)
//  // 将输入流中的数据复制到输出流中
        inputStream?.copyTo(outputStream)
//  // 关闭输入流和输出流
        inputStream?.close()
        outputStream.close()


        val info = FFmpegKit.execute("-i ${applicationContext.filesDir}/input.mp3")
        val messages = info.allLogs.map {
            it.message
        }
        messages.forEach {
            Log.i("TAG", "message: $it")
        }
        // Metadata is taken from the log line after each key line: the line after one that holds
        // "artist" becomes the singer, and the line after one that holds "title" becomes the name,
        // but only while the name is blank. Lines holding both brackets but not "yuv" are added to
        // lyrics.
        messages.forEachIndexed { index, message ->
            if (message.lowercase().contains("artist")) {
                musicItem = musicItem.copy(singer = messages[index + 1])
            }
            if (message.lowercase().contains("title")) {
                if (musicItem.name.isBlank()) {
                    musicItem = musicItem.copy(name = messages[index + 1])
                }
            }

            if (message.contains("Duration")) {
                musicItem = musicItem.copy(duration = messages[index + 1])
            }

            if (message.contains("[") && message.contains("]") && !message.contains("yuv")) {
                musicItem = musicItem.copy(lyrics = musicItem.lyrics + message + "\n")
            }
        }


        val fileSize = File(applicationContext.filesDir.toString() + "/input.mp3").length()
        // Files above 3,900,000 bytes are re-encoded; smaller ones are copied to mp3Path unchanged
        // in the else branch.
        if (fileSize > 3900_000) {
            FFmpegKit.execute("-i ${applicationContext.filesDir}/input.mp3 -vn -c:a aac -vbr 1 ${applicationContext.filesDir}/output.m4a")
            val m4aInfo =
                FFmpegKit.execute("-i ${applicationContext.filesDir}/output.m4a")
            val m4aMessages = m4aInfo.allLogs.map {
                it.message
            }
            m4aMessages.forEach {
                Log.i("TAG", "m4aMessages: $it")
            }

            var m4aBitrate = 0

            m4aMessages.forEachIndexed { index, message ->
                if (message.contains("bitrate")) {
                    // The number before the first "k" on the line after "bitrate" is parsed, for
                    // example "128 kb/s" gives 128.
                    m4aBitrate = m4aMessages[index + 1].split("k")[0].trim().toInt()
                }
            }

            val fileSize = File(applicationContext.filesDir.toString() + "/output.m4a").length()
            // The bitrate scales by the ratio of 3,984,588.8 to the m4a size. For example, an m4a
            // of 7,969,177.6 bytes gives a ratio of 0.5, so 128 kbit/s becomes 64. An m4a under
            // 3,900,000 bytes keeps its own bitrate.
            val ratio = 3_984_588.8 / fileSize.toDouble()

            val targetBitrate = if (fileSize < 3900_000) {
                m4aBitrate
            } else {
                (m4aBitrate * ratio).toInt()
            }
            Log.i(
                "TAG",
                "fileSize $fileSize" + " ratio " + ratio + " m4aBitrate " + m4aBitrate + " targetBitrate: $targetBitrate"
            )

            FFmpegKit.execute("-i ${applicationContext.filesDir}/output.m4a -vn -codec:a libmp3lame -b:a ${targetBitrate}k $mp3Path")
            val mp3Info = FFmpegKit.execute("-i $mp3Path")
            val mp3Messages = mp3Info.allLogs.map {
                it.message
            }
            mp3Messages.forEach {
                Log.i("TAG", "mp3Messages: $it")
            }

            val mp3FileSize = File(mp3Path).length()
            Log.i("TAG", "mp3FileSize: $mp3FileSize")
            // When the encoded mp3 is still above 4,300,000 bytes the method returns before the
            // cover and info.json are written, so musicInfoFlow stays unchanged.
            if (mp3FileSize > 4300_000) {
                Toast.makeText(this, "文件过大无法压缩", Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            val fos = FileOutputStream(File(mp3Path))
            val fis = FileInputStream(File(applicationContext.filesDir.toString() + "/input.mp3"))
            fis.copyTo(fos)
            fis.close()
            fos.close()
        }
        // The cover is scaled to a fixed 300x300 square whatever its aspect ratio; if saving
        // fails, musicItem keeps no cover path and the run continues.
        val cover = getCover(this, uri)
        if (cover != null) {
            Log.i("TAG", "getCover: ${cover.byteCount}")
            try {
                val compress = 30
                val scale = 300
                // 调整图片尺寸
                val scaledBitmap = Bitmap.createScaledBitmap(cover, scale, scale, true)

                // 压缩图片质量，范围是 0-100
                val outputStream = FileOutputStream(File(coverPath))
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, compress, outputStream)
                outputStream.close()
                musicItem = musicItem.copy(cover = coverPath)
                Log.i("TAG", "save cover success")
            } catch (e: Exception) {
                Log.i("TAG", "save cover err")
                e.printStackTrace()
            }
        }

        Log.i("TAG", "music info: $musicItem")
        // Duration keeps only the text before the first dot, for example "00:03:25.41" becomes
        // "00:03:25", and "build" gets the local time as yyyy-MM-dd HH:mm:ss.
        val infoMap = mutableMapOf(
            "name" to musicItem.name,
            "singer" to musicItem.singer,
            "duration" to musicItem.duration.split(".")[0]
        )
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val currentDateTime = LocalDateTime.now()
        val formattedDateTime = currentDateTime.format(formatter)
        infoMap["build"] = formattedDateTime
        musicInfoFlow.value = Json.encodeToString(musicItem)
        val infoJson = Json.encodeToString(infoMap)
        Log.i("TAG", "infoJson: $infoJson")
        File(infoPath).run {
            if (exists()) {
                delete()
            }
            createNewFile()
            writeText(infoJson)
        }
    }

    /**
     * Validates an unpacked folder by its vela-gen/info.json. A missing file deletes the whole
     * folder and shows a toast on the main thread. name, version, description and author are
     * required, since getValue throws when a key is absent and the app then becomes null and the
     * "info" toast is shown. link is optional and is used both as link and as rawLink. On success
     * an InstallApp event is offered to moreAppChannel through trySend, whose result is not
     * checked.
     */
    suspend fun parseMoreApp(zipRootDir: String) {
        val path = applicationContext.filesDir.absolutePath + "/$zipRootDir"
        val dir = File(path)
        val infoFile = File("$path/vela-gen/info.json")
        if (!infoFile.exists()) {
            Log.i("TAG", "more info not exists")
            dir.deleteRecursively()
            withContext(Dispatchers.Main) {
                Toast.makeText(this@MainActivity, "无效的打包环境", Toast.LENGTH_SHORT).show()
            }
            return
        } else {
            val info = infoFile.readText()

            Log.i("TAG", "more info: $info")
            val jsonObject = Json.parseToJsonElement(info)
            val link = try {
                jsonObject.jsonObject.getValue("link").jsonPrimitive.content
            } catch (e: Exception) {
                Log.i("TAG", "link err: ${e.message}")
                null
            }
            val moreApp = try {
                VelaApp(
                    name = jsonObject.jsonObject.getValue("name").jsonPrimitive.content,
                    version = jsonObject.jsonObject.getValue("version").jsonPrimitive.content,
                    description = jsonObject.jsonObject.getValue("description").jsonPrimitive.content,
                    author = jsonObject.jsonObject.getValue("author").jsonPrimitive.content,
                    path = path,
                    link = link,
                    icon = "$path/src/common/logo.png",
                    rawLink = link
                )
            } catch (e: Exception) {
                null
            }

            moreApp?.let {
                Log.i("TAG", "moreApp: $it")
                moreAppChannel.trySend(MoreAppEvent.InstallApp(it))
            } ?: withContext(Dispatchers.Main) {
                Toast.makeText(this@MainActivity, "info异常", Toast.LENGTH_SHORT).show()
            }
            return
        }

    }


    /**
     * Starts a fresh MainActivity, finishes this one and exits the process, so the next launch
     * begins in a new process that loads the native libraries again and runs startNode from
     * scratch.
     */
    fun restart() {
        val intent = Intent(this@MainActivity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
        Runtime.getRuntime().exit(0)
    }

    /**
     * POSTs {"path": dir} as JSON to the build endpoint on localhost port 8000, then after 100 ms
     * takes the first entry of dir/dist. That entry's file URI is saved as name.rpk through
     * FileUtils.saveFileUsingMediaStore, and the name is copied to the clipboard. listFiles gives
     * no ordering, so with several outputs the chosen one is not fixed; a missing or empty dist
     * skips everything after the request. Toasts are switched to the main thread.
     */
    suspend fun buildRpkAndCopy(dir: String, name: String) {
        val url = "http://localhost:8000/build"
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(Json.encodeToString(mapOf("path" to dir)))
        }
        Log.i("TAG", "response: $response")
        delay(100)
        File("$dir/dist/").listFiles()?.getOrNull(0)?.let {
            val outputPath = File(it.path).toURI().toString()
            FileUtils.saveFileUsingMediaStore(
                this@MainActivity,
                outputPath,
                "$name.rpk"
            )
            withContext(Dispatchers.Main) {
                showRpkSaved(this@MainActivity)
            }
            delay(300)
            val clipboard =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("name", name)
            clipboard.setPrimaryClip(clipData)
            withContext(Dispatchers.Main) {
                showCopied(this@MainActivity)
            }
        }


    }



    /**
     * A native method that is implemented by the 'VelaGen' native library,
     * which is packaged with this application.
     */
    external fun startNodeWithArguments(arguments: Array<String>): Int?

    companion object {
        // Loads the 'VelaGen' and 'node' native libraries.
        init {
            // Runs once when MainActivity is first initialized, so both libraries are loaded
            // before onCreate can reach startNodeWithArguments.
            System.loadLibrary("VelaGen")
            System.loadLibrary("node")
        }
    }

}

/**
 * Shows a Toast, so it must be called on the main thread, as buildRpkAndCopy does through
 * withContext(Dispatchers.Main).
 */
fun showRpkSaved(activity: MainActivity) {
    Toast.makeText(activity, "打包成功 已复制到download", Toast.LENGTH_SHORT).show()
}

/**
 * Shows a Toast and needs the main thread as well; buildRpkAndCopy calls it after the clipboard
 * has been set.
 */
fun showCopied(activity: MainActivity) {
    Toast.makeText(activity, "已复制名称", Toast.LENGTH_SHORT).show()
}
