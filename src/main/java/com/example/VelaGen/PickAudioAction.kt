/*
 * Clears the music info, lyrics and bitmap flows before each pick, so no earlier track's data
 * lingers. It then opens an audio picker only when the musicNodeDir directory exists.
 */
package com.example.VelaGen

import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

class PickAudioAction(private val activity: MainActivity, private val installDialogShow: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        activity.musicInfoFlow.value = ""
        activity.lrcFlow.value = ""
        activity.bitmapFlow.value = null
        val dir = File(activity.musicNodeDir)
        if (dir.exists()) activity.pickFile("audio/*")
        else {
            Toast.makeText(activity, "未安装打包环境", Toast.LENGTH_SHORT).show()
            installDialogShow.value = true
        }
    }
}
