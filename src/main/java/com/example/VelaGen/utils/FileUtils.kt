package com.example.VelaGen.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import com.arthenica.ffmpegkit.FFmpegKit
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI

val regexList = mapOf("isInt" to Regex("\\d+"))

object FileUtils {
    /**
     * The path of a picked file, or the display name of a picked document; null when it has none.
     */
    fun getRealPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        return context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /**
     * Copies the file at fileUri (a file: URI) into Downloads under displayName.
     */
    fun saveFileUsingMediaStore(context: Context, fileUri: String, displayName: String) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val target = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
        context.contentResolver.openOutputStream(target)?.use { out ->
            File(URI(fileUri)).inputStream().use { it.copyTo(out) }
        }
    }

    fun getBase64FromBitmap(context: Context, bitmap: Bitmap): String? {
        val out = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Keeps the letters, digits, '_' and '.' of a name, so that it serves as a package and a file name.
     */
    fun clearName(name: String): String = name.filter { it.isLetterOrDigit() || it == '_' || it == '.' }
}

/**
 * The picture embedded in an audio file, or null, taken out by FFmpeg.
 */
fun getCover(context: Context, uri: Uri): Bitmap? {
    val source = File(context.cacheDir, "cover-source")
    val cover = File(context.cacheDir, "cover.png")
    cover.delete()
    context.contentResolver.openInputStream(uri)?.use { input -> source.outputStream().use { input.copyTo(it) } }
    FFmpegKit.execute("-y -i ${source.absolutePath} -an -frames:v 1 ${cover.absolutePath}")
    return if (cover.exists()) BitmapFactory.decodeFile(cover.absolutePath) else null
}
