/*
 * Supplies the navigation exit animation from the same shared state pair that EnterTransitionSpec
 * reads. Changing the pair changes the exit transition for the next navigation.
 */
package com.example.VelaGen

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry

class ExitTransitionSpec(private val animationState: MutableState<Pair<EnterTransition, ExitTransition>>) : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * The second element is read on each call, and the scope plays no part.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = animationState.value.second
}
