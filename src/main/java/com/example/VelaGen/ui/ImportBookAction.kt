package com.example.VelaGen.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 导入书籍操作
 * 此函数为一个Lambda表达式，用于在IO线程中启动一个协程，执行书籍导入操作
 * 它将从给定的URI读取文本文件，并更新本地状态来反映导入的进度和结果
 *
 * @param coroutineScope 协程作用域
 * @param context 上下文
 * @param readerUri 阅读器URI状态
 * @param bookNameDialogState 书籍名称对话框状态
 * @param wait 等待状态
 * @param bookState 书籍状态
 */
internal class ImportBookAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val readerUri: MutableStateFlow<TextInfo>,
    private val bookNameDialogState: MutableState<Boolean>,
    private val wait: MutableState<Boolean>,
    private val bookState: MutableState<Book>,
) : () -> Unit {
    override fun invoke() {
        // 在IO调度器上启动协程，执行文件读取和状态更新
        coroutineScope.launch(Dispatchers.IO) {
            // Set before the read so the wait flag covers the whole import.
            wait.value = true // 更新等待状态为true，表示正在导入
            val book = bookState.value // 获取当前书籍状态
            val uri = readerUri.value.uri // 获取当前阅读器的URI
            val res =
                readTextFile(book, context, uri) // 读取文本文件并返回章节列表
            wait.value = false // 更新等待状态为false，表示导入完成
            bookNameDialogState.value = false // 关闭书籍名称对话框
            // Reads bookState again rather than reusing book, so a name changed during the read is
            // kept. byteSize sums chapter sizes, e.g. chapters of 1200 and 800 give 2000.
            bookState.value =
                bookState.value.copy(
                    count = res.size,
                    byteSize = res.sumOf { it.size },
                    chapters = res
                )
            // Clears the selected file once the book holds its text.
            readerUri.value = TextInfo(Uri.EMPTY, "")
        }
    }
}
