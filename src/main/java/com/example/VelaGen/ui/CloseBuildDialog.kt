/*
 * Callback that hides the build dialog by setting its visibility state to false.
 */
package com.example.VelaGen.ui

import androidx.compose.runtime.MutableState

internal class CloseBuildDialog(
    private val buildDialogState: MutableState<Boolean>,
    ): ()-> Unit {
    override fun invoke() {
        buildDialogState.value = false
    }
}
