/*
 * Routes events from the more-apps screen: a pick request opens the system document picker, a
 * delete removes an app's folder and list entry and saves the list, and all other events go on to
 * statesViewModel.moreAppEvents.
 */
package com.example.VelaGen

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.example.VelaGen.ui.MoreAppEvent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.onMoreAppEvent(event: MoreAppEvent) {
    Log.i("TAG", "MoreAppEvent $event")
    when (event) {
        is MoreAppEvent.requestMoreApp -> {
            pickType = PickType.More
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "*/*"
            pickFileLauncher.launch(intent)
        }

        is MoreAppEvent.DeleteApp -> {
            val app =
                statesViewModel.velaAppFlow.toList().find { moreApp -> moreApp.name == event.name }
            // A name with no match in velaAppFlow ends the handler with no toast and no change.
            app ?: return
            withContext(Dispatchers.Main) {
                Toast.makeText(this@onMoreAppEvent, "删除${app.name}", Toast.LENGTH_SHORT).show()
            }
            val file = File(app.path)
            if (file.exists()) {
                file.deleteRecursively()
            }
            statesViewModel.velaAppFlow.remove(app)
            // The list is saved after the removal, so the stored copy no longer holds the app.
            dataStoreChannel.trySend(DataStoreEvent.SaveVelaApp(statesViewModel.velaAppFlow.toList()))
        }

        else -> statesViewModel.moreAppEvents.trySend(event)
    }
}
