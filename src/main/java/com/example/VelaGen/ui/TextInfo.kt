/*
 * Pairs a file name with a replaceable Uri and an optional cover Bitmap, which is null by default.
 */
package com.example.VelaGen.ui

import android.graphics.Bitmap
import android.net.Uri

data class TextInfo(
    var uri:Uri,
    val fileName:String,
    var cover: Bitmap?=null,
)
