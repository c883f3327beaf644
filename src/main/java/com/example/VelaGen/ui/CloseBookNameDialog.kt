/*
 * Dismiss callback that hides the book-name dialog by clearing the shared visibility flag.
 */
package com.example.VelaGen.ui

import androidx.compose.runtime.MutableState

/**
 * 关闭书籍名称对话框时执行的回调函数
 * 当用户取消书籍名称输入时，此函数被调用，通过设置[bookNameDialogState]为false来关闭对话框
 */
internal class CloseBookNameDialog(private val bookNameDialogState: MutableState<Boolean>)
    : () -> Unit{
    /**
     * Calling it while the dialog is already hidden leaves the flag false.
     */
    override fun invoke() {
        //关闭书籍名称对话框
        bookNameDialogState.value = false
    }
}
