/*
 * Events a VelaGenBridgeEventCallback receives; the sealed hierarchy lets a `when` cover every
 * case, using objects for actions without data and classes for payloads.
 */
package com.example.VelaGen.ui

typealias VelaGenBridgeEventCallback = (VelaGenBridgeEvent) -> Unit

sealed class VelaGenBridgeEvent {
    data object BuildApp: VelaGenBridgeEvent()
    /**
     * Both fields default to null, so it can be built with no arguments.
     */
    data class BuildAppWithName(var name:String?=null,val packageName:String?=null):VelaGenBridgeEvent()
    data object Back: VelaGenBridgeEvent()
    /**
     * Unlike the data classes, this compares by identity.
     */
    class WriteText(var path:String,var content:String):VelaGenBridgeEvent()
    class WriteImage(var path: String,var content:String,var w:Int,var h:Int): VelaGenBridgeEvent()
    class CallBackText(var content:String,var id:String):VelaGenBridgeEvent()
    class CallBackImage(var content:String,var w:Int,var h:Int,var kb:Int,var id:String): VelaGenBridgeEvent()
    data object Clear: VelaGenBridgeEvent()
    data class LoadText(var id:String,var path:String?=null):VelaGenBridgeEvent()
    data class LoadImage(var id:String):VelaGenBridgeEvent()
}
