/*
 * Builds the book import and packaging screen and the file steps behind it. A text file chosen
 * through pickTxt arrives on readerUri, and readTextFile detects its charset and splits it into
 * chapters. The result replaces bookState and opens the import dialog. The cover dialog shows the
 * latest bitmap from bitmapFlow, and writeReaderCover saves it as a JPEG in the band-reader tree.
 * The 分块 dialog turns a 1-based chapter range into rangedBookState through refreshRangedBook
 * before BuildRangeClick is called. generate writes a book into a project folder as config,
 * chapter list and per-chapter files, updates manifest.json, posts a build request to
 * localhost:8000 and exports the first file found in dist; the screen's remembered states are
 * shared by the dialogs and the helper actions.
 */
package com.example.VelaGen.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.example.VelaGen.http.client
import com.example.VelaGen.utils.FileUtils
import com.example.bandReader.ui.theme.BlueGray80
import com.example.bandReader.ui.theme.BtnColor
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.mozilla.universalchardet.UniversalDetector

/**
 * importDialogState and buildDialogState are kept as State objects, not only as delegates, so they
 * can be passed to ImportBookAction and BuildRangeClick. While installState is true the
 * environment is still unpacking, and the build button only shows a toast. empty is a raw resource
 * id for the Lottie animation shown while no chapters are loaded.
 */
@Composable
fun BookScreen(
    empty: Int,
    pickTxt: () -> Unit,
    pickImage: () -> Unit,
    bitmapFlow: MutableStateFlow<Bitmap?>,
    installZip: () -> Unit,
    readerUri: MutableStateFlow<TextInfo>,
    installState: State<Boolean>,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val importDialogState = remember { mutableStateOf(false) }
    var openImportDialog by importDialogState
    var openCoverDialog by remember { mutableStateOf(false) }
    val buildDialogState = remember { mutableStateOf(false) }
    var openBuildDialog by buildDialogState
    // Cover shown in the cover dialog. It is filled from bitmapFlow and set back to null on every
    // new import.
    var bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var rangeStartState = remember { mutableStateOf<String>("") }
    var rangeEndState = remember { mutableStateOf<String>("") }
    var startChapter = remember { mutableStateOf<Chapter?>(null) }
    var endChapter = remember { mutableStateOf<Chapter?>(null) }
    // Placeholder book until a file is parsed. Whether its chapter list is empty decides between
    // the animation and the chapter list.
    var bookState = remember {
        mutableStateOf<Book>(
            value = Book(name = "未选择", count = 0)
        )
    }
    // Slice of bookState chosen in the build dialog. It stays null until that dialog first opens,
    // and its byteSize is the size shown in the dialog title.
    var rangedBookState = remember {
        mutableStateOf<Book?>(null)
    }
    var buildState = remember {
        mutableStateOf<BuildState>(BuildState.Select())
    }
    // Angle read by the refresh icon. The animation below writes it on every frame, so the icon
    // turns without reading the Animatable directly.
    var rotationAngle = remember {
        mutableFloatStateOf(0f)
    }

    val rotation = remember { Animatable(rotationAngle.floatValue) }

    // The effect is keyed on buildState, so every state change cancels the running effect.
    // Cancelling the endless animateTo is what stops the spin, and the icon keeps its last angle.
    // While Building, each turn runs linearly from the current angle to that angle plus 360 over
    // one second, then restarts.
    LaunchedEffect(buildState.value) {
        if (buildState.value is BuildState.Building) {
            rotation.animateTo(
                targetValue = rotationAngle.floatValue + 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            ) {
                // 实时更新角度到状态变量
                rotationAngle.floatValue = this.value
            }
        }
    }


    // collectLatest cancels the parsing of a previous file when a new TextInfo arrives before it
    // finishes.
    LaunchedEffect(readerUri) {
        readerUri.collectLatest {
            // Only the part before ".txt" is kept, e.g. "abc.txt" gives "abc". A name without
            // ".txt" is kept whole.
            val txtName = it.fileName.substringBefore(".txt")
            val uri = it.uri
            // An unreadable file, or a Uri.EMPTY uri, gives no chapters. The code then returns
            // before the dialog opens, and the current book stays.
            val chapters = readTextFile(bookState.value, context, uri).ifEmpty { return@collectLatest }
            openImportDialog = true
            // A new book starts without a cover, so a cover picked for the previous book is not
            // written by mistake.
            bitmapState.value = null
            bookState.value = Book(
                name = txtName,
                count = chapters.size,
                byteSize = chapters.sumOf { it.size },
                chapters = chapters
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {

        Row(verticalAlignment = Alignment.Top) {
            // A long press on the title reinstalls the packaging environment through installZip.
            Title(
                str = bookState.value.name,
                subStr = "共${bookState.value.count}章",
                0.dp,
                modifier = Modifier.weight(1f),
                onLongClick = {
                    Toast.makeText(context, "重新安装打包环境", Toast.LENGTH_SHORT).show()
                    installZip()
                }
            )


            Spacer(Modifier.width(10.dp))
            ExtendedFloatingActionButton(
                text = {
                    Text(
                        text = buildState.value.str,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(bottom = 3.dp)
                    )
                },
                icon = {
                    Icon(Icons.Filled.Refresh, "Localized Description", Modifier.rotate(rotationAngle.floatValue))
                },
                onClick = {
                    if (installState.value) {
                        Toast.makeText(context, "正在解压请等待", Toast.LENGTH_SHORT).show()
                    } else {
                        // Only the idle Select state starts an import. Clicks in any other build
                        // state do nothing.
                        if (buildState.value is BuildState.Select) {
                            // The band-reader folder under filesDir marks an installed
                            // environment. Without it the click installs the environment instead
                            // of picking a file.
                            if (!File(context.filesDir.absolutePath + "/band-reader").exists()) {
                                Toast.makeText(context, "请安装打包环境", Toast.LENGTH_SHORT).show()
                                installZip()
                            } else {
                                pickTxt()
                            }
                        }
                    }
                },
                modifier = Modifier
                    .height(40.dp),
                containerColor = BtnColor // 背景颜色
            )
        }


        Spacer(modifier = Modifier.height(8.dp))

        val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(empty))

        // With no chapters parsed, the animation fills the rest of the screen instead of the list
        // and the buttons.
        if (bookState.value.chapters.size == 0) {
            LottieAnimation(
                composition,
                modifier = Modifier.fillMaxSize(),
                iterations = LottieConstants.IterateForever
            )
        } else {
            val listState = rememberLazyListState()

            ElevatedCard(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
            ) {

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        state = listState,
                        content = {
                            items(bookState.value.chapters) { chapter ->
                                Text(chapter.name, modifier = Modifier.padding(vertical = 4.dp))
                            }
                        }
                    )
                    androidx.compose.animation.AnimatedVisibility(
                        visible = false,
                        enter = slideInVertically(),
                        exit = slideOutVertically()
                    ) {
                        // 回到列表顶部
                        FloatingActionButton(
                            onClick = { scope.launch { listState.animateScrollToItem(0) } },
                            modifier = Modifier.align(Alignment.BottomEnd)
                        ) {
                            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        openCoverDialog = true
                    },
                    modifier = Modifier
                        .weight(1.2f)
                        .padding(horizontal = 8.dp)
                ) {
                    Text("封面")
                }

                Spacer(Modifier.width(2.dp))
                OutlinedButton(
                    onClick = {
                        if (startChapter.value == null) {
                            // This button exists only when the chapter list is non-empty, so
                            // first() and last() find an element.
                            startChapter.value = bookState.value.chapters.first()
                            startChapter.value?.let { rangeStartState.value = (it.index + 1).toString() }
                        }
                        if (endChapter.value == null) {
                            endChapter.value = bookState.value.chapters.last()
                            endChapter.value?.let { rangeEndState.value = (it.index + 1).toString() }
                        }
                        if (buildState.value is BuildState.Building) {
                            Toast.makeText(context, "请等待打包完成", Toast.LENGTH_SHORT).show()
                        } else {
                            // Every opening resets the range to the whole book and replaces any
                            // earlier choice. The !! below hold because the copied chapter list is
                            // non-empty.
                            rangedBookState.value = bookState.value.copy()
                            startChapter.value = rangedBookState.value?.chapters?.first()
                            endChapter.value = rangedBookState.value?.chapters?.last()
                            // Adding 1 turns 0-based chapter indices into the 1-based numbers that
                            // the fields show, e.g. index 0 shows as "1".
                            rangeStartState.value = (startChapter.value!!.index + 1).toString()
                            rangeEndState.value = (endChapter.value!!.index + 1).toString()


                            openBuildDialog = true
                        }
                    },
                    modifier = Modifier
                        .weight(2.5f)
                        .padding(horizontal = 8.dp),
                ) {
                    Text("分块")
                }
            }

        }

    }


    LaunchedEffect(bitmapFlow) {
        // Only the latest bitmap matters, so a newer emission replaces the older one.
        bitmapFlow.collectLatest { bitmapState.value = it }
    }


    if (openCoverDialog) {
        AlertDialog(
            onDismissRequest = {
                openCoverDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        openCoverDialog = false
                        scope.launch {
                            // writeReaderCover writes nothing when no bitmap has been picked.
                            writeReaderCover(bitmapState.value, context)
                        }
                    }
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        openCoverDialog = false
                    }
                ) {
                    Text("取消")
                }
            },
            title = {
                Text("封面")
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(4.dp))
                    if (bitmapState.value != null) {
                        AsyncImage(
                            model = bitmapState.value,
                            contentDescription = "",
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    Spacer(Modifier.height(16.dp))
                    OutlinedButton({ pickImage() }) {
                        Text("选择图片")
                    }
                }
            },
        )
    }


    val wait = remember { mutableStateOf(false) }

    if (openImportDialog) {
        AlertDialog(
            onDismissRequest = {
                openImportDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        openImportDialog = false
                        scope.launch {
                            // While wait is true, the confirm button shows a small spinner instead
                            // of 确定.
                            wait.value = true
                            ImportBookAction(
                                scope, context, readerUri, importDialogState, wait, bookState
                            )()
                            wait.value = false
                        }

                    }
                ) {
                    if (wait.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp))
                    } else {
                        Text("确定")
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        openImportDialog = false
                    }
                ) {
                    Text("取消")
                }
            },
            title = {
                Text("导入")
            },
            text = {
                Column {
                    // Editing the name changes bookState directly, so the title row and the later
                    // import both use it.
                    OutlinedTextField(
                        value = bookState.value.name,
                        onValueChange = { bookState.value = bookState.value.copy(name = it) },
                        label = { Text("书名") }
                    )
                    Spacer(Modifier.height(10.dp))

                }
            },
        )
    }


    // 按所选起止章节重新计算分块后的书
    val refreshRangedBook = {
        if (startChapter.value != null && endChapter.value != null) {
            // The range is recomputed on every edit of either field. When either end is null, or
            // start lies after end, rangedBookState keeps its previous value.
            if (startChapter.value!!.index <= endChapter.value!!.index) {
                // subList excludes its end, hence the +1. For example, start 2 and end 4 take
                // indices 2, 3 and 4, which makes count 3.
                val ranged = bookState.value.chapters.subList(
                    startChapter.value!!.index,
                    endChapter.value!!.index + 1
                )
                // The copy keeps the book's name and other fields and replaces only the count, the
                // bounds, the byte total and the chapters.
                rangedBookState.value = bookState.value.copy(
                    count = ranged.size,
                    start = startChapter.value!!.index,
                    end = endChapter.value!!.index,
                    byteSize = ranged.sumOf { it.size },
                    chapters = ranged
                )
            }
        }
    }

    if (openBuildDialog) {
        AlertDialog(
            onDismissRequest = {
                openBuildDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (rangeStartState.value.isEmpty() || rangeEndState.value.isEmpty()
                            || startChapter.value == null || endChapter.value == null
                        ) {
                            // A field that is empty, or that holds a number with no matching
                            // chapter, leaves startChapter or endChapter null and ends here.
                            Toast.makeText(context, "起始结束为空", Toast.LENGTH_SHORT)
                                .show()
                            return@TextButton
                        }
                        if (startChapter.value!!.index < 0 || endChapter.value!!.index < 0) {
                            Toast.makeText(context, "起始结束位无效", Toast.LENGTH_SHORT)
                                .show()
                            return@TextButton
                        }
                        if (startChapter.value!!.index >= bookState.value.count
                            || endChapter.value!!.index >= bookState.value.count
                        ) {
                            Toast.makeText(context, "起始结束位无效", Toast.LENGTH_SHORT)
                                .show()
                            return@TextButton
                        }
                        if (startChapter.value!!.index > endChapter.value!!.index) {
                            // Checks run in order, and the first failing check shows its toast and
                            // stops, so at most one message appears per click.
                            Toast.makeText(context, "起始位在结束位之后", Toast.LENGTH_SHORT)
                                .show()
                            return@TextButton
                        }
                        // BuildRangeClick closes the dialog, and drives buildState (the button
                        // label and the spinning icon) until the build ends.
                        BuildRangeClick(
                            context, scope, buildDialogState, rangeStartState, rangeEndState, startChapter,
                            endChapter, wait, buildState, rangedBookState, bookState, bitmapState
                        )()
                    }
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        openBuildDialog = false
                    }
                ) {
                    Text("取消")
                }
            },
            title = {
                val kb2mb: (Int) -> String = { kb -> "%.2fMB".format(kb / 1024f) }
                Column {
                    Text("打包")
                    // Shows the valid 1-based numbers the user may type, from 1 to the chapter
                    // total.
                    Text("选择章节 1-${bookState.value.count}",
                        color = BlueGray80,
                        fontSize = 12.sp)
                    // kb2mb divides by 1024 once, e.g. 1536 gives "1.50MB". The value is
                    // rangedBookState's byteSize, or 0 before any range exists.
                    Text("文件大小 ${kb2mb(rangedBookState.value?.byteSize ?: 0)}",
                        color = BlueGray80,
                        fontSize = 12.sp)
                }
            },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.width(8.dp))
                        // The typed number is 1-based: "3" selects chapters[2]. Text that is not a
                        // number, or lies out of range, sets startChapter to null, and the
                        // supporting text then shows the raw input instead of a chapter name.
                        OutlinedTextField(
                            value = rangeStartState.value,
                            onValueChange = { value ->
                                rangeStartState.value = value
                                startChapter.value = value.toIntOrNull()
                                    ?.let { bookState.value.chapters.getOrNull(it - 1) }
                                refreshRangedBook()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 0.dp, vertical = 4.dp),
                            textStyle = TextStyle.Default.copy(color = Color.White),
                            label = { Text("起始章节") },
                            supportingText = { Text(startChapter.value?.name ?: rangeStartState.value) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            )
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.width(8.dp))
                        // Mirrors the start field for endChapter. Each edit also recomputes the
                        // range, so the size in the title follows the typing.
                        OutlinedTextField(
                            value = rangeEndState.value,
                            onValueChange = { value ->
                                rangeEndState.value = value
                                endChapter.value = value.toIntOrNull()
                                    ?.let { bookState.value.chapters.getOrNull(it - 1) }
                                refreshRangedBook()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 0.dp, vertical = 4.dp),
                            textStyle = TextStyle.Default.copy(color = Color.White),
                            label = { Text("结束章节") },
                            supportingText = { Text(endChapter.value?.name ?: rangeEndState.value) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            )
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                }
            },
        )
    }

}

/**
 * Files go under path/src, with the book metadata, the chapter index and the chapter bodies kept
 * apart. The build request is sent only after all of them are written, and the export runs after
 * the request returns.
 */
suspend fun generate(context: Context, book: Book, path: String) {
    // This pretty, lenient instance is used for config.txt and manifest.json. ignoreUnknownKeys
    // has no effect on encoding.
    val json = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
    }

    // 将基本信息序列化，写入（覆盖）config.txt
    // config.txt 表示基本信息
    val configFile = File("${path}/src/common/config.txt")
    // The file is deleted and created again, so the new JSON fully replaces the old file.
    if (configFile.exists()) {
        configFile.delete()
    }
    // Chapters are removed so config.txt holds only the book's own fields. The chapter data goes
    // to the files below.
    val bookWithoutChapter = book.copy(chapters = emptyList())
    val configFileJson = json.encodeToString(bookWithoutChapter)
    assert(File("${path}/src/common").exists())
    configFile.createNewFile()
    configFile.writeText(configFileJson)

    // chapter.txt 表示章节列表
    val listFile = File("${path}/src/common/chapter.txt")
    if (listFile.exists()) {
        listFile.delete()
    }

    // The default compact Json puts each chapter on one line, so the list is one JSON object per
    // line. Content is blanked because bodies live in their own files.
    val listFileJson = book.chapters.joinToString("\n") {
        Json.encodeToString<Chapter>(it.copy(content = ""))
    }
    listFile.createNewFile()
    listFile.writeText(listFileJson)

    // chapter/(index).txt 表示每个章节的内容
    val chapterFolder = File("${path}/src/common/chapter")
    // Old chapter files are cleared first, so a previous longer book leaves no higher-numbered
    // files behind. A missing folder gives null, and the deletion is then skipped.
    chapterFolder.listFiles()?.forEach { it.delete() }
    book.chapters.forEach {
        // Each file is named by the chapter's 0-based index and holds the chapter name on the
        // first line, then the content.
        val chapterFile = File("${path}/src/common/chapter/${it.index}.txt")
        val chapterText = listOf(it.name, it.content).joinToString("\n")
        chapterFile.writeText(chapterText)
    }

    // 更新 manifest.json 文件
    val manifestFile = File("${path}/src/manifest.json")
    // Other manifest keys are kept. Only "name" and "package" are replaced, both with the book
    // name.
    val manifest = Json.parseToJsonElement(manifestFile.readText()).jsonObject.toMutableMap()
    manifest["name"] = JsonPrimitive(book.name)
    manifest["package"] = JsonPrimitive(book.name)
    manifestFile.writeText(
        json.encodeToString<Map<String, JsonElement>>(manifest)
    )


    var rpkFile: File?
    try {
        // 构建前删除已有的 rpk 包
        rpkFile = File("$path/dist/").listFiles()?.firstOrNull()
        if (rpkFile != null) {
            rpkFile.delete()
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


    // After the response and a 100 ms wait, the first file in dist is taken as the build product.
    // If dist is empty, the function ends with no message.
    delay(100)
    // 等待片刻后再读取构建产物

     rpkFile = File("$path/dist/").listFiles()?.firstOrNull()
    if (rpkFile != null){
        // The product is handed on as a file URI string, saved under the name of the book plus
        // ".rpk".
        val filePath = File(rpkFile.path).toURI().toString()
        FileUtils.saveFileUsingMediaStore(context,filePath,book.name + ".rpk")
        // The toast is shown on the main dispatcher, because generate itself may run on another
        // thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                book.name + " 打包成功 已复制到download",
                Toast.LENGTH_SHORT
            ).show()
        }
    }


}

// 读取纯文本文件：先检测编码，再按章节标题拆分为章节
suspend fun readTextFile(book: Book, context: Context, uri: Uri = Uri.EMPTY): List<Chapter> {
    // Uri.EMPTY is also the default, so a call without a uri returns no chapters.
    if (uri == Uri.EMPTY) return emptyList()

    // --- 编码检测逻辑 ---
    var inputStream = context.contentResolver.openInputStream(uri)
    val buffer = ByteArray(4096)
    var bytesRead: Int
    val detector = UniversalDetector()

    // Data is fed in 4096-byte chunks until the stream ends or the detector is done, so large
    // files are not fully scanned just for detection.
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
    // From here, the chosen charset decodes every character.
    val reader = BufferedReader(InputStreamReader(inputStream, detectedCharset))

    // The list starts with a placeholder ("", ""). Its content is empty, so the final filter
    // removes it, and it keeps the list non-empty for the heading check below.
    var chapterList = mutableListOf(Pair("", ""))
    val split = "章|卷|节|部|篇|回|册|集"
    // A whole line is a heading when it has at most 5 characters before 第, 1 to 10 characters, one
    // marker character and at most 30 more. "第十二章 重逢" matches, while a line with 6 characters
    // before 第 does not.
    val regex = Regex("(.{0,5})第(.{1,10})($split)(.{0,30})")
    Log.i("TAG", "readTxtFile: 开始读取")

    // pair holds the title and content of the chapter being built. "开始" titles any text that comes
    // before the first heading.
    var pair = Pair("开始", "")
    var lineList = mutableListOf<String>()
    var stringBuilder = StringBuilder()
    var nowLine = 0
    // Counts the parts of the current chapter once it is split for length.
    var indexChapter = 1
    var lastTitle = ""

    // read() gives -1 only at the end; ready() can be false earlier, while a provider's pipe waits.
    while (true) {
        val char = reader.read()
        if (char == -1) break
        // Both \r and \n end a line, so \r\n yields an extra empty line, which the blank filter
        // removes later.
        if (char.toChar() == '\n' || char.toChar() == '\r') {
            lineList.add(stringBuilder.toString())
            stringBuilder = StringBuilder()
        } else {
            // NUL characters are dropped.
            if (char != 0) stringBuilder.append(char.toChar())
        }
    }
    // Keeps the last line even without a trailing newline.
    lineList.add(stringBuilder.toString())

    val realChapterCount = lineList.count { regex.matches(it) }
    // Blank lines are removed before splitting, so chapter contents never contain empty lines.
    lineList = lineList.filter { it.isNotBlank() }.toMutableList()

    for (line in lineList) {
        nowLine++
        if (nowLine == 1 && regex.matches(line)) {
            pair = pair.copy(first = line.replace("=", ""))
        }

        // Each heading pushes the finished pair and starts a new one. "=" is stripped from titles,
        // e.g. "==第一章==" becomes "第一章".
        if (regex.matches(line)) {
            lastTitle = line.replace("=", "")
            indexChapter = 1
            // Always true, since the list starts with the placeholder and only grows.
            if (chapterList.isNotEmpty()) {
                chapterList.add(pair)
                pair = Pair(line.replace("=", ""), "")
            }
        } else {
            // Each body line is stored with a trailing newline.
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

    // The last chapter is pushed only when it has non-blank content.
    if (pair.second.isNotBlank()) {
        chapterList.add(pair)
    }

    Log.i("TAG", "readTxtFile: 读取完毕")
    inputStream?.close()
    // Removes the placeholder and any title-only entries.
    chapterList = chapterList.filter { it.second.length > 0 }.toMutableList()

    // Indices are 0-based and assigned after filtering. The size is the UTF-8 byte count of the
    // content. The last argument is index / 50 + 1, so indices 0 to 49 give 1 and 50 to 99 give 2.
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

/**
 * Writes the chosen cover where the reader app looks for it: band-reader/src/common/cover.jpg.
 */
suspend fun writeReaderCover(bitmap: Bitmap?, context: Context) = withContext(Dispatchers.IO) {
    // Without a picked bitmap, nothing is written and any existing cover stays.
    if (bitmap == null) return@withContext
    // FileOutputStream replaces an existing cover.jpg, and use closes the stream even if compress
    // throws.
    FileOutputStream(File(context.filesDir, "band-reader/src/common/cover.jpg")).use {
        // The bitmap is encoded as JPEG at quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
}
