/*
 * Handles the confirm action of a chapter range build dialog. It checks that the typed start does
 * not exceed the end and that both chapters resolved, then launches an IO coroutine that writes
 * the range into the app's band-reader folder. A book under 8192 KB is generated once under a
 * range-suffixed name, while a larger one is cut into chapter groups that are generated one after
 * another. wait and buildState mark the job as busy until it finishes, and the dialog is closed
 * right after launch without waiting for it.
 */
package com.example.VelaGen.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BuildRangeClick(
    private val context:Context,
    private val coroutineScope: CoroutineScope,
    private val buildDialogState: MutableState<Boolean>,
    private val rangeStartState: MutableState<String>,
    private val rangeEndState: MutableState<String>,
    private val startChapter: MutableState<Chapter?>,
    private val endChapter: MutableState<Chapter?>,
    private val wait: MutableState<Boolean>,
    private val buildState: MutableState<BuildState>,
    private val rangedBookState: MutableState<Book?>,
    private val bookState: MutableState<Book>,
    private val bitmapState: MutableState<Bitmap?>,
    ): ()-> Unit {
    override fun invoke() {
        // toInt only runs when both fields are non-empty; if either is empty the check is skipped
        // and the chapter check below decides.
        if (rangeStartState.value.isNotEmpty()
            && rangeEndState.value.isNotEmpty()
            && rangeStartState.value.toInt() > rangeEndState.value.toInt()
        ) {
            Toast.makeText(context, "起始章节不得大于结束章节", Toast.LENGTH_SHORT).show()
        } else {
            // These are set by RangeStartChanged and RangeEndChanged, and stay null when a field
            // is cleared or its number matches no chapter.
            if (startChapter.value != null &&
                endChapter.value != null
            ) {
                coroutineScope.launch(Dispatchers.IO) {
                    wait.value = true
                    buildState.value = BuildState.Building()
                    val onMain = ShowPackingStarted(context)
                    // Switches to the main dispatcher just for the started notice, then continues
                    // on IO.
                    withContext(Dispatchers.Main) { onMain() }
                    val path = context.filesDir.absolutePath + "/band-reader"

                    // Prefers the already narrowed range book and falls back to the whole book.
                    val rangeBook = rangedBookState.value ?: bookState.value
                    Log.i("TAG", "byteSize: ${rangeBook.byteSize / 1024}")
                    val maxKb = 1024 * 8
                    // Integer KB, so 8,388,607 bytes gives 8191 KB and builds one book, while
                    // 8,388,608 gives 8192 and is split.
                    if (rangeBook.byteSize / 1024 < maxKb) {
                        // The whole range becomes one book with local bounds 0 to count - 1; cover
                        // is true only when a cover bitmap is set.
                        val book = rangeBook.copy(
                            name = rangeBook.name + "_${rangeStartState.value}-${rangeEndState.value}",
                            start = 0,
                            cover = bitmapState.value != null,
                            end = rangeBook.count - 1
                        )
                        generate(context, book, path)
                    } else {
                        // Split the chapters into groups of about 8 MB, each generated as its own book
                        var temp = mutableListOf<Chapter>()
                        var tempChapters: MutableList<List<Chapter>> = mutableListOf()
                        var byteSize = 0
                        rangeBook.chapters.forEach {
                            temp.add(it)
                            byteSize += it.size
                            // A group closes only after the chapter that reaches 8192 KB is added,
                            // so a group can go over, e.g. chapters of 5 MB and 4 MB form one 9 MB
                            // group.
                            if (byteSize / 1024 >= maxKb) {
                                tempChapters.add(temp)
                                temp = mutableListOf()
                                byteSize = 0
                            }
                        }
                        // Keeps the leftover chapters that never reached the limit as the final
                        // group.
                        if (temp.size > 0) tempChapters.add(temp)
                        Log.i("TAG", "chapterGroup: ${tempChapters.map { it.size }} ${
                            tempChapters.map { it.sumOf { it.size } }
                        }")
                        // Names start with group number and group total, and the 0-based indices
                        // are shown 1-based, e.g. "2_3_Name_101-250" for indices 100 to 249.
                        tempChapters.forEachIndexed { i, group ->
                            val book = rangeBook.copy(
                                name = "${i + 1}_${tempChapters.size}_${rangeBook.name}_${group.first().index + 1}-${group.last().index + 1}",
                                count = group.size,
                                start = group.first().index,
                                cover = bitmapState.value != null,
                                end = group.last().index,
                                chapters = group
                            )
                            generate(context, book, path)
                            // Waits 300 ms after each group before starting the next.
                            delay(300)
                        }
                    }
                    // Reached only after every book has been generated.
                    wait.value = false
                    buildState.value = BuildState.Select()
                }
                // Runs as soon as the coroutine is launched, so the dialog closes while the build
                // goes on.
                buildDialogState.value = false

            } else {
                Log.i("TAG", "startChapter: ${startChapter.value} endChapter: ${endChapter.value}")
                Toast.makeText(context, "请确认章节", Toast.LENGTH_SHORT).show()
            }
        }

    }

}
