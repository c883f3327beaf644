/*
 * Suspend callback that shows a short toast saying packing has begun, using the context it was
 * built with.
 */
package com.example.VelaGen.ui

import android.content.Context
import android.widget.Toast

/**
 * 显示打包开始提示
 * 此函数为一个Lambda表达式，用于显示一个Toast提示，告知用户打包操作已开始
 * 该函数通过[context]参数接收上下文，以便显示Toast提示
 * */
internal class ShowPackingStarted(private val context: Context) : suspend () -> Unit {
    override suspend fun invoke() {
        // Toast.makeText needs a thread with a Looper, so this must run in a coroutine on the main
        // thread.
        Toast.makeText(context, "开始打包", Toast.LENGTH_SHORT).show()
    }
}
