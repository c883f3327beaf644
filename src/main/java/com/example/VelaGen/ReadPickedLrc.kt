package com.example.VelaGen

import android.net.Uri
import android.util.Log

fun MainActivity.readPickedLrc(uri: Uri) {
    val input = contentResolver.openInputStream(uri)!!
    val buffer = ByteArray(input.available())
    input.read(buffer)
    val content = String(buffer)
    Log.i("TAG", "lrc $content");
    // Clearing first makes re-picking identical text still register as a change.
    lrcFlow.value = ""
    lrcFlow.value = content
}
