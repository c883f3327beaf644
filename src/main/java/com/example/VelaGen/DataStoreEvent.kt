/*
 * Events for saving, deleting or loading VelaApp entries: save and load carry whole lists, while
 * delete carries one item.
 */
package com.example.VelaGen

import com.example.VelaGen.ui.VelaApp

sealed class DataStoreEvent {

    class SaveVelaApp(val velaAppList : List<VelaApp>) : DataStoreEvent()

    class DeleteVelaApp(val velaApp : VelaApp) : DataStoreEvent()

    data class loadVelaApp(val velaAppList: List<VelaApp>) : DataStoreEvent()

}
