package com.example.VelaGen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import java.io.File
import java.io.SequenceInputStream
import java.nio.charset.Charset
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/** Grants what pickFile asks for, as the user would. */
fun grantPickPermissions(activity: MainActivity) = shadowOf(activity.application).grantPermissions(
    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE
)

/** Answers the document picker that the app opened last with file. */
fun answerPicker(activity: MainActivity, file: File) = answerPicker(activity, Uri.fromFile(file))

/** Answers the document picker that the app opened last with uri. */
fun answerPicker(activity: MainActivity, uri: Uri) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult ?: error("no picker was opened")
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * A document as a provider hands it out: content://documents/name, its bytes in the given pieces,
 * so that available() tells only the first piece.
 */
fun providedDocument(activity: MainActivity, name: String, vararg pieces: ByteArray): Uri {
    val uri = Uri.parse("content://documents/$name")
    shadowOf(activity.contentResolver).setCursor(uri, RoboCursor().apply {
        setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
        setResults(arrayOf(arrayOf(name)))
    })
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) {
        SequenceInputStream(Collections.enumeration(pieces.map { ByteArrayInputStream(it) }))
    }
    return uri
}

/** Writes a zip of the given entries (name to text). */
fun zip(file: File, entries: Map<String, String>, charset: Charset = Charsets.UTF_8): File {
    ZipOutputStream(file.outputStream(), charset).use { out ->
        entries.forEach { (name, text) ->
            out.putNextEntry(ZipEntry(name))
            out.write(text.toByteArray())
        }
    }
    return file
}

/** The toolkit files that fuckVela patches, holding the texts it replaces. */
fun toolkitEntries(root: String) = mapOf(
    "$root/src/manifest.json" to """{"package":"com.example.app","name":"app"}""",
    "$root/node_modules/@aiot-toolkit/packager/lib/plugins/resource-plugin.js" to "a=1,sharp=require(\"sharp\"),b=2;x&&(e=zipImage(s,o))",
    "$root/node_modules/@aiot-toolkit/velasim/index.js" to "sim",
    "$root/node_modules/aiot-toolkit/bin/index.js" to ".option('--enable-protobuf', 'use protobuf gen binary.bin file')",
    "$root/node_modules/webpack/lib/RuntimeTemplate.js" to "const trimmed = definition.trim();",
    "$root/node_modules/babel-loader/lib/index.js" to "if (cacheDirectory) {}",
)

/** Runs the main looper until condition holds, as the app's own threads post to it. */
fun waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** A stand-in for aiot-toolkit's compile.js: writes dist/<package>.rpk holding the manifest's name. */
val FAKE_COMPILE = """
    const fs = require('fs'), path = require('path');
    exports.compile = async (platform, mode, watch, options) => {
      const manifest = JSON.parse(fs.readFileSync(path.join(options.cwd, 'src/manifest.json'), 'utf8'));
      const dist = path.join(options.cwd, 'dist');
      fs.rmSync(dist, { recursive: true, force: true });
      fs.mkdirSync(dist);
      fs.writeFileSync(path.join(dist, manifest.package + '.rpk'), manifest.name);
    };
""".trimIndent()

/** A packaging environment at filesDir/root whose toolkit is FAKE_COMPILE. */
fun installFakeEnvironment(activity: MainActivity, root: String): File {
    val dir = File(activity.filesDir, root)
    File(dir, "src/common/chapter").mkdirs()
    File(dir, "src/manifest.json").writeText("""{"package":"com.example.old","name":"old","versionName":"1.0"}""")
    File(dir, "node_modules/aiot-toolkit/bin").mkdirs()
    File(dir, "node_modules/aiot-toolkit/bin/index.js").writeText("")
    File(dir, "node_modules/babel-loader/lib").mkdirs()
    File(dir, "node_modules/babel-loader/lib/index.js").writeText("const {a} = b; let result;")
    File(dir, "node_modules/aiot-toolkit/lib/commands").mkdirs()
    File(dir, "node_modules/aiot-toolkit/lib/commands/compile.js").writeText(FAKE_COMPILE)
    return dir
}

/** The display names that the app saved into Downloads. */
fun savedDownloads(activity: MainActivity): List<String> =
    shadowOf(activity.contentResolver).insertStatements.map { it.contentValues.getAsString("_display_name") }

/** A small PNG picture. */
fun pngFile(file: File): File {
    val bitmap = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
    file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** Runs this machine's ffmpeg, which makes the test's audio files. */
fun ffmpeg(vararg arguments: String) {
    val process = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error", "-y") + arguments)
        .redirectErrorStream(true).start()
    val log = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { log }
}
