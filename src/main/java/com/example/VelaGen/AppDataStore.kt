package com.example.VelaGen

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.VelaGen.ui.MoreAppChannel
import com.example.VelaGen.ui.MoreAppEvent
import com.example.VelaGen.ui.VelaApp
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

val Context.velaDataStore by preferencesDataStore("vela_gen")

val dataStoreChannel = Channel<DataStoreEvent>(Channel.UNLIMITED)

private val velaAppsKey = stringPreferencesKey("vela_apps")

/**
 * Loads the stored app list into StatesViewModel, then saves the list that each event hands on.
 */
suspend fun MainActivity.runDataStore() {
    velaDataStore.data.first()[velaAppsKey]?.let {
        MoreAppChannel.trySend(MoreAppEvent.LoadApp(Json.decodeFromString<List<VelaApp>>(it)))
    }
    dataStoreChannel.receiveAsFlow().collect { event ->
        if (event is DataStoreEvent.SaveVelaApp) {
            velaDataStore.edit { it[velaAppsKey] = Json.encodeToString(event.velaAppList) }
        }
    }
}
