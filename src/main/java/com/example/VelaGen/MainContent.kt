/*
 * Sets up the activity's navigation graph: a home destination plus reader, music and webview, all
 * sharing one fade transition state. The NavController is stored on the activity so that
 * activity.router can navigate from outside composition. HomeScreen's callbacks all go through the
 * activity, and webviewPath is set before routing to webview because that destination reads it.
 */
package com.example.VelaGen

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.VelaGen.ui.HomeScreen
import com.example.VelaGen.ui.WebViewScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun MainContent(activity: MainActivity) {
    val navController = rememberNavController()
    activity.navController = navController
    val animationState = remember { mutableStateOf(fadeIn() to fadeOut()) }
    val coroutineScope = rememberCoroutineScope()
    NavHost(
        navController = navController,
        startDestination = "main",
        enterTransition = EnterTransitionSpec(animationState),
        exitTransition = ExitTransitionSpec(animationState)
    ) {
        composable("main") {
            HomeScreen(
                router = { route, path -> activity.router(route, path) },
                onWebView = { link, folder ->
                    activity.webviewPath = link
                    activity.router("webview", folder)
                },
                helloNodeDir = activity.helloNodeDir,
                startNode = {
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        // Launched on Dispatchers.IO, off the main thread, in the activity's
                        // lifecycle scope; main.js inside helloNodeDir is the script handed to
                        // node.
                        activity.startNode(arrayOf("node", "${activity.helloNodeDir}/main.js"))
                    }
                }
            )
        }
        // BookScreenContent and MusicNavContent return composable lambdas, which are invoked here
        // with the destination's scope and back stack entry.
        composable("reader") { BookScreenContent(activity)(this, it) }
        composable("music") { MusicNavContent(activity, coroutineScope)(this, it) }
        composable("webview") { WebViewScreen(path = activity.webviewPath) }
    }
}
