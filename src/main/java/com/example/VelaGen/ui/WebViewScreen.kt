/*
 * Shows a full-screen WebView in Compose and links it to native code through VelaGenBridge. A path
 * containing the app package loads vela-gen/index.html from under that path; any other path is
 * loaded as a URL. Events from velaGenBridgePageChannel are sent to the page's fromNative function
 * as JSON. Two remembered flags keep the event collector to one instance and the reload to one
 * run, however often update runs.
 */
package com.example.VelaGen.ui

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Composable
fun WebViewScreen(webViewClient: WebViewClient = WebViewClient(),path:String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered across recompositions, so the repeated update calls start only one collector on
    // the unlimited page channel.
    var hasWatch by remember { mutableStateOf(false) }
    // Remembered flag so that only one delayed reload happens per composition.
    var hasReload by remember { mutableStateOf(false) }
    Column {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    this.webViewClient =webViewClient
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.loadUrl(if (path.contains("com.example.VelaGen")) "file:///${path}/vela-gen/index.html" else path)
                webView.settings.javaScriptEnabled = true
                webView.settings.allowFileAccess = true
                webView.settings.allowContentAccess = true
                webView.settings.allowFileAccessFromFileURLs = false
                webView.settings.allowUniversalAccessFromFileURLs = false
                webView.settings.domStorageEnabled = true
                webView.addJavascriptInterface(VelaGenBridge, "VelaGenBridge")
                scope.launch {
                    // The flag is set before collection starts, so a later launch from another
                    // update returns here.
                    if (hasWatch){
                        return@launch
                    }
                    hasWatch = true
                    // Forward bridge events to the page's fromNative handler as JSON
                    velaGenBridgePageChannel.receiveAsFlow().collectLatest {
                        // Event kinds other than the two callbacks are dropped.
                        when (it) {
                            is VelaGenBridgeEvent.CallBackText -> {
                                // For content "hi" and id "7", the page gets
                                // fromNative({"type":"text","content":"hi","id":"7"}).
                                val message = mapOf("type" to "text","content" to it.content, "id" to it.id)
                                webView.evaluateJavascript("fromNative(${Json.encodeToString(message)})", null)
                            }
                            is VelaGenBridgeEvent.CallBackImage -> {
                                // Width, height and size are turned into strings, so w=640 becomes
                                // "640" in the JSON.
                                val message = mapOf("type" to "image","base64" to it.content, "w" to it.w.toString(), "h" to it.h.toString(), "kb" to it.kb.toString(), "id" to it.id)
                                webView.evaluateJavascript("fromNative(${Json.encodeToString(message)})", null)
                            }
                            else -> {}
                        }
                    }
                }
                scope.launch {
                    // The wait lets the load started in update begin first; only the first
                    // coroutine to get past the check reloads.
                    delay(100)
                    if(hasReload){
                        return@launch
                    }
                    hasReload = true
                    webView.reload()
                }

            }
        )
    }
}

/**
 * With unlimited capacity, sending to this channel never suspends.
 */
val velaGenBridgeChannel = Channel<VelaGenBridgeEvent>(Channel.UNLIMITED)

/**
 * The bridge's answers on their way to the page, handed on by onBridgeMessage.
 */
val velaGenBridgePageChannel = Channel<VelaGenBridgeEvent>(Channel.UNLIMITED)
