/*
 * Holds shared app state: a log text flow, an observable list of VelaApp entries and a queue of
 * app events. Init starts three coroutines: one polls every 100 ms, up to 100 times, for isAppLoad
 * and then copies loadApp into the list; one logs each logFlow value; one consumes moreAppEvents
 * to replace or reload entries. Edits to the list send a save of the whole list on
 * dataStoreChannel.
 */
package com.example.VelaGen

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.VelaGen.ui.MoreAppEvent
import com.example.VelaGen.ui.VelaApp
import com.example.VelaGen.ui.moreAppChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

object StatesViewModel : ViewModel() {
    
    /**
     * 日志流
     */
    val logFlow = MutableStateFlow("")
    
    /**
     * 程序
     */
    val velaAppFlow: SnapshotStateList<VelaApp> = mutableStateListOf<VelaApp>()
    
    /**
     * Read by the poll only once isAppLoad is true, so it must be assigned before that flag is
     * set.
     */
    var loadApp: List<VelaApp> = listOf()
    var isAppLoad = false

    /**
     * The events of moreAppChannel that MainActivity does not handle itself.
     */
    val moreAppEvents = Channel<MoreAppEvent>(Channel.UNLIMITED)
    
    init {
        var job: Job? = null
        // Polls for up to 100 ticks until the stored apps are loaded, then copies them once
        job = viewModelScope.launch {
            var count = 0
            while (count < 100) {
                delay(100L)
                if (isAppLoad) {
                    Log.i("TAG", "loadApp")
                    velaAppFlow.clear()
                    velaAppFlow.addAll(loadApp)
                    // Cancelling its own job stops the loop at the next delay, so the copy happens
                    // once; if isAppLoad stays false for all 100 ticks (about 10 seconds) nothing
                    // is copied.
                    job!!.cancel()
                }
                count++
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            logFlow.collectLatest {
                Log.i("logFlow", "logFlow: $it ")
            }
        }
        viewModelScope.launch {
            moreAppEvents.receiveAsFlow().collectLatest {
                Log.i("TAG", "MoreAppEvent $it")
                when (it) {
                    is MoreAppEvent.InstallApp -> {
                        // Removing by path first keeps at most one entry per path, and a
                        // reinstalled app moves to the end.
                        velaAppFlow.removeAll { app -> app.path == it.app.path }
                        velaAppFlow.add(it.app)
                        Log.i("TAG", "velaAppFlow: ${velaAppFlow.toList()}")
                        //保存APP
                        dataStoreChannel.trySend(
                            DataStoreEvent.SaveVelaApp(velaAppFlow.toList())
                        )
                    }
                    
                    is MoreAppEvent.LoadApp -> {
                        // Replaces the whole list, then sends Clear on moreAppChannel.
                        velaAppFlow.clear()
                        velaAppFlow.addAll(it.appList)
                        Log.i("TAG", "velaAppFlow: ${velaAppFlow.toList()}")
                        
                        moreAppChannel.trySend(
                            MoreAppEvent.Clear
                        )
                    }

                    else -> {}
                }
                
            }
        }
    }
    
    fun changeLink(name:String,link:String) {
        // Only the first entry with that name changes; with no match nothing is changed or saved.
        val app = velaAppFlow.firstOrNull { it.name == name }
        if (app != null) {
            app.link = link
            dataStoreChannel.trySend(
                DataStoreEvent.SaveVelaApp(velaAppFlow.toList())
            )
        }
    }
}
