/*
 * Handles edits to the range end field. It stores the raw text and clears the end chapter when the
 * field is empty. An integer selects the chapter with index number minus one, and the ranged book
 * is refreshed on every edit.
 */
package com.example.VelaGen.ui

import androidx.compose.runtime.MutableState

import com.example.VelaGen.utils.regexList

internal class RangeEndChanged(
    private val refreshRangedBook:()-> Unit,
    private val rangeEndState: MutableState<String>,
    private val endChapter: MutableState<Chapter?>,
    private val bookState: MutableState<Book>,
    ): (String)-> Unit {
    override fun invoke(number: String) {
        rangeEndState.value = number
        if (number.isEmpty()) {
            endChapter.value = null
        }
        // Non-empty text that fails this check leaves the previous end chapter in place; 5 selects
        // index 4.
        if (regexList.getValue("isInt").matches(number)) {
            endChapter.value =
                bookState.value.chapters.firstOrNull {
                    it.index == rangeEndState.value.toInt() - 1
                }
        }
        refreshRangedBook()
    }
}
