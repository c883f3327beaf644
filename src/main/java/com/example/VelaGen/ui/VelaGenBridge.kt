/*
 * Exposes methods that JavaScript in a WebView can call, since each carries @JavascriptInterface,
 * and turns every call into a VelaGenBridgeEvent placed on velaGenBridgeChannel. Each method logs
 * a debug line, then sends with trySend, which never suspends the calling thread; its returned
 * result is not checked here.
 */
package com.example.VelaGen.ui

import android.util.Log
import android.webkit.JavascriptInterface

object VelaGenBridge {
    @JavascriptInterface
    fun loadText(id: String) {
        Log.d("VelaGenBridge", "loadText")
        velaGenBridgeChannel.trySend(VelaGenBridgeEvent.LoadText(id))
    }
    @JavascriptInterface
    fun loadSrcText(path: String, id: String) {
        Log.d("VelaGenBridge", "loadSrcText")
        // Reuses the LoadText event, adding path as a second argument where loadText passes only
        // the id.
        velaGenBridgeChannel.trySend(VelaGenBridgeEvent.LoadText(id, path))
    }
    @JavascriptInterface
    fun loadImage(id: String) {
        Log.d("VelaGenBridge", "loadImage")
        velaGenBridgeChannel.trySend(VelaGenBridgeEvent.LoadImage(id))
    }
    @JavascriptInterface
    fun writeText(path: String, content: String) {
        Log.d("VelaGenBridge", "writeText")
        velaGenBridgeChannel.trySend(VelaGenBridgeEvent.WriteText(path, content))
    }
    @JavascriptInterface
    fun writeImage(path: String, content: String, w: Int, h: Int) {
        Log.d("VelaGenBridge", "writeImage")
        velaGenBridgeChannel.trySend(VelaGenBridgeEvent.WriteImage(path, content, w, h))
    }
    @JavascriptInterface
    fun buildApp() {
        Log.d("VelaGenBridge", "buildApp")
        velaGenBridgeChannel.trySend(VelaGenBridgeEvent.BuildApp)
    }
    @JavascriptInterface
    fun buildAppWithName(name: String? = null, packageName: String? = null) {
        // Logs the same message as buildApp, so the log cannot tell the two apart.
        Log.d("VelaGenBridge", "buildApp")
        velaGenBridgeChannel.trySend(VelaGenBridgeEvent.BuildAppWithName(name, packageName))
    }

    @JavascriptInterface
    fun back() {
        Log.d("VelaGenBridge", "Back")
        velaGenBridgeChannel.trySend(VelaGenBridgeEvent.Back)
    }
}
