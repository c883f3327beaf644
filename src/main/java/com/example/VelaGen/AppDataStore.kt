/*
 * Keeps the list of installed Vela apps as one JSON string in a preferences DataStore.
 * runDataStore reads the string, decodes it and sends it on moreAppChannel as a LoadApp event. It
 * then starts a single collector on dataStoreChannel that writes each SaveVelaApp list over the
 * stored one.
 */
package com.example.VelaGen

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.VelaGen.ui.moreAppChannel
import com.example.VelaGen.ui.MoreAppEvent
import com.example.VelaGen.ui.VelaApp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

val Context.velaDataStore by preferencesDataStore("vela_gen")

/**
 * Unlimited capacity means trySend only fails on a closed channel, so saves queue up until the
 * collector takes them.
 */
val dataStoreChannel = Channel<DataStoreEvent>(Channel.UNLIMITED)

private val velaAppsKey = stringPreferencesKey("vela_apps")

private var saver: Job? = null

/**
 * Loads the stored app list into StatesViewModel. The saving of the list that each event hands on
 * starts once, and outlives the activity.
 */
suspend fun MainActivity.runDataStore() {
    val store = applicationContext.velaDataStore
    store.data.first()[velaAppsKey]?.let {
        moreAppChannel.trySend(MoreAppEvent.LoadApp(Json.decodeFromString<List<VelaApp>>(it)))
    }
    // saver is top-level, so a recreated activity reloads the list but does not start a second
    // writer.
    if (saver != null) return
    saver = statesViewModel.viewModelScope.launch {
        dataStoreChannel.receiveAsFlow().collect { event ->
            if (event is DataStoreEvent.SaveVelaApp) {
                store.edit { it[velaAppsKey] = Json.encodeToString(event.velaAppList) }
            }
        }
    }
}
