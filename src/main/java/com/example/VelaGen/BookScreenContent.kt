/*
 * Renders the book screen for a navigation destination. It passes BookScreen the activity's file
 * pickers for text, images and ZIP packages, its bitmap flow and reader URI, and the current
 * install state.
 */
package com.example.VelaGen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry

import com.example.VelaGen.ui.BookScreen

class BookScreenContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Collected as Compose state, so BookScreen recomposes each time installStateFlow emits.
        val installState = activity.installStateFlow.collectAsState()
        BookScreen(
            empty = R.raw.empty,
            pickTxt = { activity.pickFile("text/plain") },
            pickImage = {
                activity.pickFile("image/*")
            },
            bitmapFlow = activity.bitmapFlow,
            installZip = ImportPackageAction(activity),
            readerUri = activity.readerUri,
            installState = installState
        )
    }
}
