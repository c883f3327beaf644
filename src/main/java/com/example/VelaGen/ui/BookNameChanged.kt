/*
 * Text-field change handler that writes each new name into the shared book state and leaves every
 * other field of the book as it is.
 */
package com.example.VelaGen.ui

import androidx.compose.runtime.MutableState

/**
 * 书籍名称变更回调函数
 * 当书籍名称输入发生变化时，此函数会被调用，更新当前书籍状态中的名称
 *
 * @param bookState 书籍状态
 */
internal class BookNameChanged(private val bookState: MutableState<Book>) : (String) -> Unit {
    /**
     * A new copy is assigned instead of mutating the book in place, so the state holder records
     * the change.
     */
    override fun invoke(newName: String) {
        // 更新当前书籍状态中的名称为新输入的名称
        bookState.value = bookState.value.copy(name = newName)
    }
}
