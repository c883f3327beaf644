/*
 * Handles edits to the range start field. It stores the text, clears the start chapter when the
 * field is empty, and for an integer picks the chapter whose index is one less. The ranged book is
 * refreshed after each change.
 */
package com.example.VelaGen.ui

import androidx.compose.runtime.MutableState

import com.example.VelaGen.utils.regexList

internal class RangeStartChanged(
    private val refreshRangedBook:()-> Unit,
    private val rangeStartState: MutableState<String>,
    private val startChapter: MutableState<Chapter?>,
    private val bookState: MutableState<Book>,
    ): (String)-> Unit {
    override fun invoke(number: String) {
        rangeStartState.value = number
        if (number.isEmpty()) {
            startChapter.value = null
        }
        // Non-integer text keeps the old start chapter; a number with no matching chapter sets it
        // to null.
        if (regexList.getValue("isInt").matches(number)) {
            startChapter.value =
                bookState.value.chapters.firstOrNull {
                    it.index == rangeStartState.value.toInt() - 1
                }
        }
        refreshRangedBook()
    }
}
