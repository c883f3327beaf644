package com.example.VelaGen.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.example.VelaGen.http.client
import com.example.VelaGen.utils.FileUtils
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

suspend fun generate(context: Context, book: Book, path: String) {
    val json = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
    }

    // 将基本信息序列化，写入（覆盖）config.txt
    // config.txt 表示基本信息
    val configFile = File("${path}/src/common/config.txt")
    if (configFile.exists()) {
        configFile.delete()
    }
    val bookWithoutChapter = book.copy(chapters = emptyList())
    val configFileJson = json.encodeToString(bookWithoutChapter)
    if (!File("${path}/src/common").exists()) {
        throw AssertionError("Assertion failed")
    }
    configFile.createNewFile()
    configFile.writeText(configFileJson)

    // chapter.txt 表示章节列表
    val listFile = File("${path}/src/common/chapter.txt")
    if (listFile.exists()) {
        listFile.delete()
    }

    // Uses the default compact Json, not the pretty-printing one, so each chapter stays on a
    // single line and chapter.txt holds one record per line. Content is blanked because it goes
    // into chapter/<index>.txt.
    val listFileJson = book.chapters.joinToString("\n") {
        Json.encodeToString<Chapter>(it.copy(content = ""))
    }
    listFile.createNewFile()
    listFile.writeText(listFileJson)

    // chapter/(index).txt 表示每个章节的内容
    val chapterFolder = File("${path}/src/common/chapter")
    // Clears old chapter files so that chapters removed from the book do not remain.
    chapterFolder.listFiles()?.forEach { it.delete() }
    book.chapters.forEach {
        val chapterFile = File("${path}/src/common/chapter/${it.index}.txt")
        // The first line holds the chapter name and every later line holds the content.
        val chapterText = listOf(it.name, it.content).joinToString("\n")
        chapterFile.writeText(chapterText)
    }

    // 更新 manifest.json 文件
    val manifestFile = File("${path}/src/manifest.json")
    // Keeps all other manifest keys and sets both name and package to the book name.
    val manifest = Json.parseToJsonElement(manifestFile.readText()).jsonObject.toMutableMap()
    manifest["name"] = JsonPrimitive(book.name)
    manifest["package"] = JsonPrimitive(book.name)
    manifestFile.writeText(
        json.encodeToString<Map<String, JsonElement>>(manifest)
    )


    var rpkFile: File?
    try {
        // 构建前删除已有的 rpk 包
        rpkFile = File("$path/dist/").listFiles()?.first()
        if (rpkFile != null) {
            rpkFile!!.delete()
        }
    } catch (it: Exception) {
        Log.i("TAG", "rpkFile.delete err : " + it.message)
    }

    // 请求本地构建服务打包 rpk
    val response: HttpResponse = client.post("http://localhost:8000/build") {
        contentType(ContentType.Application.Json)
        val requestData = mapOf(
            "path" to context.filesDir.absolutePath + "/band-reader",
        )
        setBody(Json.encodeToString(requestData))
    }
    Log.i("TAG", "response: $response")


    delay(100)
    // 等待片刻后再读取构建产物

     rpkFile = File("$path/dist/").listFiles()?.first()
    if (rpkFile != null){
        val filePath = File(rpkFile!!.path).toURI().toString()
        FileUtils.saveFileUsingMediaStore(context,filePath,book.name + ".rpk")
        // A Toast must be shown on the main thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                book.name + " 打包成功 已复制到download",
                Toast.LENGTH_SHORT
            ).show()
        }
    }


}
