/*
 * Shared colors, written as ARGB longs with full alpha.
 */
package com.example.bandReader.ui.theme

import androidx.compose.ui.graphics.Color

val grayColor = Color(0xFFB0B0B0)
val itemColor = Color(0xFF2C2F36)
val BlueGray80 = Color(0xFFB0BEC5)
val BtnColor = Color(0xFF3949AB)
