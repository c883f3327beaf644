/*
 * Composable helper that shows the resolved start chapter's name, or empty text when none matched,
 * but only while the start field matches the isInt pattern.
 */
package com.example.VelaGen.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.VelaGen.utils.regexList

internal class RangeStartTitle(
    private val rangeStartState: MutableState<String>,
    private val startChapter: MutableState<Chapter?>,
) {
    @Composable
    fun invoke() {
        if (regexList.getValue("isInt").matches(rangeStartState.value)) {
            Text(startChapter.value?.name ?: "")
        }
    }

}
