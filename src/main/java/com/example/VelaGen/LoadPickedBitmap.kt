/*
 * Decodes the picked image into bitmapFlow, or stores null if the stream can't be opened or
 * decoded.
 */
package com.example.VelaGen

import android.graphics.BitmapFactory
import android.net.Uri

fun MainActivity.loadPickedBitmap(uri: Uri) {
    bitmapFlow.value = contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it)
    }
}
