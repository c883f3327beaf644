package com.example.VelaGen

import android.net.Uri
import android.util.Log

fun MainActivity.readPickedLrc(uri: Uri) {
    // The whole stream is read and then closed; available() may report less than the file holds.
    val buffer = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    val content = String(buffer)
    Log.i("TAG", "lrc $content");
    // Clearing first makes re-picking identical text still register as a change.
    lrcFlow.value = ""
    lrcFlow.value = content
}
