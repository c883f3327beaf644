/*
 * Dialog composable taking a title string and a composable content slot.
 */
package com.example.VelaGen.ui

import androidx.compose.runtime.Composable

@Composable
fun MyDialog(
    dialogTitle: String,
    content: @Composable () -> Unit
) {
}
