/*
 * Sends a picked file over velaGenBridgeChannel. Names ending in .png or .jpg are sent as a base64
 * image event with the image's size. Any other name is sent as the file's text. Each event carries
 * its webview id.
 */
package com.example.VelaGen

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import com.example.VelaGen.ui.VelaGenBridgeEvent
import com.example.VelaGen.ui.velaGenBridgeChannel
import com.example.VelaGen.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.sendPickedFile(url: String, uri: Uri) {
    // The suffix test is case-sensitive, so names such as "a.PNG" or "a.jpeg" take the text
    // branch.
    if (url.endsWith(".png") || url.endsWith(".jpg")) {
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        // A null bitmap or base64 throws inside try and shows the image-error toast.
        try {
            val base64 = FileUtils.getBase64FromBitmap(this, bitmap!!)
            // The byte count is sent in whole kilobytes using integer division, so 5000 bytes
            // gives 4.
            velaGenBridgeChannel.trySend(
                VelaGenBridgeEvent.CallBackImage(
                    base64!!,
                    bitmap.width,
                    bitmap.height,
                    bitmap.byteCount / 1024,
                    webviewLoadImageId
                )
            )
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(this@sendPickedFile, "图片异常", Toast.LENGTH_SHORT).show()
            }
        }
    } else {
        // Reads the whole file and decodes it with the platform default charset, which is UTF-8 on
        // Android.
        val buffer = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        velaGenBridgeChannel.trySend(
            VelaGenBridgeEvent.CallBackText(
                String(buffer),
                webviewLoadTextId
            )
        )
    }
}
