/*
 * Keeps processFlow true while processMusic runs, then sets it to false.
 */
package com.example.VelaGen

import android.net.Uri

suspend fun MainActivity.processPickedMusic(uri: Uri) {
    processFlow.value = true
    processMusic(uri)
    processFlow.value = false
}
