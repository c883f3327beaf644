package com.example.VelaGen.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import org.mozilla.universalchardet.UniversalDetector

// 读取纯文本文件：先检测编码，再按章节标题拆分为章节
suspend fun readTextFile(book: Book, context: Context, uri: Uri = Uri.EMPTY): List<Chapter> {
    if (uri == Uri.EMPTY) return emptyList()

    // --- 编码检测逻辑 ---
    var inputStream = context.contentResolver.openInputStream(uri)
    val buffer = ByteArray(4096)
    var bytesRead: Int
    val detector = UniversalDetector()

    // Reading stops at end of file or once the detector has decided, so large files are not fully
    // scanned.
    while (inputStream!!.read(buffer).also { bytesRead = it } != -1 && !detector.isDone) {
        detector.handleData(buffer, 0, bytesRead)
    }
    detector.dataEnd()

    val detectedCharset = detector.detectedCharset ?: "GB18030" // 如果检测失败，回退到GB18030，它能兼容GBK和GB2312

    detector.reset()
    inputStream?.close()
    // --- 检测结束 ---


    // --- 使用检测到的编码来正确读取文件 ---
    inputStream = context.contentResolver.openInputStream(uri)
    // Detection consumed and closed the first stream, so the text is read from a fresh one.
    val reader = BufferedReader(InputStreamReader(inputStream, detectedCharset))

    // The empty placeholder keeps the list non-empty, so every heading closes the previous pair;
    // empty pairs are dropped at the end.
    var chapterList = mutableListOf(Pair("", ""))
    val split = "章|卷|节|部|篇|回|册|集"
    // matches() needs the whole line to fit, so a heading line is 3 to 47 characters long.
    val regex = Regex("(.{0,5})第(.{1,10})($split)(.{0,30})")
    Log.i("TAG", "readTxtFile: 开始读取")

    var pair = Pair("开始", "")
    var lineList = mutableListOf<String>()
    var stringBuilder = StringBuilder()
    var nowLine = 0
    var indexChapter = 1
    var lastTitle = ""

    while (reader.ready()) {
        val char = reader.read()
        // With CRLF endings each break adds an empty line; blank lines are filtered out below.
        if (char.toChar() == '\n' || char.toChar() == '\r') {
            lineList.add(stringBuilder.toString())
            stringBuilder = StringBuilder()
        } else {
            if (char != 0) stringBuilder.append(char.toChar())
        }
    }
    lineList.add(stringBuilder.toString())

    val realChapterCount = lineList.count { regex.matches(it) }
    lineList = lineList.filter { it.isNotBlank() }.toMutableList()

    for (line in lineList) {
        nowLine++
        if (nowLine == 1 && regex.matches(line)) {
            pair = pair.copy(first = line.replace("=", ""))
        }

        if (regex.matches(line)) {
            lastTitle = line.replace("=", "")
            indexChapter = 1
            if (chapterList.isNotEmpty()) {
                chapterList.add(pair)
                pair = Pair(line.replace("=", ""), "")
            }
        } else {
            pair = pair.copy(second = pair.second + line + "\n")
            // 内容过长时拆分为多个部分
            if (pair.second.length > 25000) {
                chapterList.add(pair)
                pair = pair.copy(second = "")
                if (pair.first == "开始") {
                    pair = pair.copy(first = "第1部分")
                } else {
                    indexChapter++
                    pair = pair.copy(first = "$lastTitle 第${indexChapter}部分")
                }
            }
        }
    }

    if (pair.second.isNotBlank()) {
        chapterList.add(pair)
    }

    Log.i("TAG", "readTxtFile: 读取完毕")
    inputStream?.close()
    chapterList = chapterList.filter { it.second.length > 0 }.toMutableList()

    return chapterList.mapIndexed { index, pair ->
        Chapter(
            index,
            pair.first,
            pair.second,
            pair.second.toByteArray().size,
            0,
            index / 50 + 1
        )
    }
}
