/*
 * Robolectric tests of readTextFile's chapter splitting. Each case writes text to a cache file in
 * a given charset and splits it as the book named book. They check that headings start chapters,
 * with text before the first heading forming a chapter named 开始, that long chapters are cut into
 * parts, and that GBK and UTF-8 give the same chapters.
 */
package com.example.VelaGen

import android.net.Uri
import com.example.VelaGen.ui.Book
import com.example.VelaGen.ui.readTextFile
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChapterSplitTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun split(text: String, charset: Charset = Charsets.UTF_8) = runBlocking {
        val file = File(context.cacheDir, "book.txt").apply { writeBytes(text.toByteArray(charset)) }
        readTextFile(Book("book", 0), context, Uri.fromFile(file))
    }

    @Test
    fun headingsStartChaptersAndTextBeforeThemIsTheStart() {
        // The \r\n after 甲 comes back as \n, and the last line is too long to be a heading, so it
        // stays in the 第二卷 chapter.
        val chapters = split("前言一句\n\n第1章 起\n甲\r\n乙\n  第二卷 承  \n丙\n这不是第三章的标题，因为这一行实在是太长太长太长太长太长太长太长太长太长了超过限制\n")
        assertEquals(listOf("开始", "第1章 起", "  第二卷 承  "), chapters.map { it.name })
        assertEquals("甲\n乙\n", chapters[1].content)
        assertEquals(listOf(0, 1, 2), chapters.map { it.index })
        assertTrue(chapters[2].content.startsWith("丙\n这不是第三章"))
    }

    @Test
    fun longChaptersAreCutIntoPartsOfAbout25000Characters() {
        // 30 lines of 1000 characters: the first part ends after 26 lines, 26000 characters, just
        // past 25000, and the last 4 lines form part 2.
        val line = "字".repeat(999) + "\n"
        val chapters = split("第一章 长\n" + line.repeat(30) + "第二章 短\n尾\n")
        assertEquals(listOf("第一章 长", "第一章 长 第2部分", "第二章 短"), chapters.map { it.name })
        assertEquals(26 * 1000, chapters[0].content.length)
        assertEquals(4 * 1000, chapters[1].content.length)
    }

    @Test
    fun gbkAndUtf8ReadTheSame() {
        val text = "第一章 风雪山神庙\n林冲踏着那瑞雪，迎着北风，飞也似奔到草场门口。\n".repeat(20)
        assertEquals(split(text).map { it.content }, split(text, charset("GBK")).map { it.content })
        assertEquals("第一章 风雪山神庙", split(text, charset("GBK"))[0].name)
    }
}
