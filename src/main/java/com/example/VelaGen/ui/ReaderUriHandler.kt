/*
 * Resets the reader for a newly picked .txt file. It clears the cover bitmap and deletes the saved
 * cover image, then starts a new Book named after the file and opens the book-name dialog.
 */
package com.example.VelaGen.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.File

suspend fun handleReaderUri(
    readerUri: TextInfo,
    context: Context,
    bookNameDialogState: MutableState<Boolean>,
    bitmapState: MutableState<Bitmap?>,
    bookState: MutableState<Book>,
) {
    Log.i("TAG", "readerUri: $readerUri")
    // !== compares references with Uri.EMPTY, not contents. Any name that contains ".txt" anywhere
    // passes.
    if (readerUri.uri !== Uri.EMPTY && readerUri.fileName.contains(".txt")) {
        bitmapState.value = null
        val file = File(context.filesDir.absolutePath + "/band-reader/src/common/cover.jpg")
        if (file.exists()) {
            file.delete()
        }
        // The book name is the text before the first dot, so "my.story.txt" becomes "my".
        bookState.value = Book(readerUri.fileName.split(".")[0], 0)
        bookNameDialogState.value = true
    }
}
