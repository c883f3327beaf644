package com.example.VelaGen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry

import com.example.VelaGen.ui.BookScreen

class BookScreenContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Passing the State object rather than its value lets BookScreen re-read the install
        // status each time installStateFlow emits.
        val installState = activity.installStateFlow.collectAsState()
        BookScreen(
            nodeZipID = R.raw.empty,
            backNavigate = { activity.navController.navigate("main") },
            replaceAudio = {
                activity.pickFile("audio/*")
            },
            bitmapFlow = activity.bitmapFlow,
            replaceLRC = { activity.pickFile("application/octet-stream") },
            readerUri = activity.readerUri,
            isInstalled = installState
        )
    }
}
