/*
 * Sealed set of events acting on VelaApp entries, so a when over them can be exhaustive.
 */
package com.example.VelaGen.ui

sealed class MoreAppEvent {
    /**
     * DeleteApp and InstallApp are plain classes, so equal-valued instances compare unequal.
     */
    class DeleteApp(val name: String) : MoreAppEvent()
    class InstallApp(val app:VelaApp) : MoreAppEvent()
    data class LoadApp(val appList:List<VelaApp>) : MoreAppEvent()
    data class ChangeLink(val name:String,val link:String) : MoreAppEvent()
    object requestMoreApp:MoreAppEvent()
    data object Clear : MoreAppEvent()
}
