/*
 * Does the same as loadPickedBitmap: decodes the picked image into bitmapFlow, or stores null if
 * it can't be read.
 */
package com.example.VelaGen

import android.graphics.BitmapFactory
import android.net.Uri

fun MainActivity.loadPickedBitmapAgain(uri: Uri) {
    bitmapFlow.value = contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it)
    }
}
