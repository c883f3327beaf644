/*
 * Unzips the picked archive while installStateFlow is true, shows a toast on the main thread,
 * waits one second and runs fuckVela on the unzipped directory. For a More pick it then parses the
 * directory and clears pickType.
 */
package com.example.VelaGen

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MainActivity.processPickedZip(uri: Uri) {
    installStateFlow.value = true
    val dir = unzip(uri)
    installStateFlow.value = false
    withContext(Dispatchers.Main) {
        Toast.makeText(this@processPickedZip, "解压完成", Toast.LENGTH_SHORT).show()
    }
    delay(1000)
    fuckVela(dir)

    when (pickType) {
        is PickType.More -> {
            parseMoreApp(dir)
            pickType = null
        }

        else -> {}
    }
}
