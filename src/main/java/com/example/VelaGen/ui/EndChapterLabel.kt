/*
 * Shows the name of the selected end chapter, but only while the range-end text matches the
 * "isInt" pattern; otherwise it draws nothing.
 */
package com.example.VelaGen.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.VelaGen.utils.regexList

class EndChapterLabel(
    private val rangeEndState: MutableState<String>,
    private val endChapterState: MutableState<Chapter?>,
) {
    @Composable
    operator fun invoke() {
        // getValue throws if regexList has no "isInt" entry.
        val endIsIntCheck = regexList.getValue("isInt").matches(rangeEndState.value)
        if (endIsIntCheck) {
            val chapter = endChapterState.value
            // A null chapter gives an empty label instead of hiding it.
            Text(text = chapter?.name ?: "")
        }
    }
}
