/*
 * Renders a Compose screen for filling in a song's details, packing it through the caller's build
 * callback and offering to install the result. Song info arrives as JSON on musicInfoFlow, is
 * decoded by parseMusicChunk and copied into local state. lrcFlow and bitmapFlow later replace the
 * lyrics and the picked cover, and buildFlow mirrors whether packing is in progress. The user
 * edits the local copies, and the pack button turns them into a MusicItem for build. processState
 * swaps the form for a loading animation, and installDialogShow, owned by the caller, controls the
 * install dialog.
 */
package com.example.VelaGen.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.example.VelaGen.data.MusicItem
import com.example.bandReader.ui.theme.btnColor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.Json

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MusicScreen(
    resId: Int,
    loadingResId: Int,
    pickFile: () -> Unit,
    pickZip: () -> Unit,
    installDialogShow: MutableState<Boolean>,
    install: () -> Unit,
    installing: State<Boolean>,
    processState: State<Boolean>,
    buildFlow: MutableStateFlow<Boolean>,
    musicInfoFlow: MutableStateFlow<String>,
    build: (item: MusicItem, bitmap: Bitmap?) -> Unit,
    lrcFlow: MutableStateFlow<String>,
    bitmapFlow: MutableStateFlow<Bitmap?>,
    pickLyrics: () -> Unit,
    pickCover: () -> Unit,
    rootPath: String = "band-music"
) {
    // Used only to show the Toasts from the pack button.
    val context = LocalContext.current
    // These fields are local editable copies. Typing changes only them, never the flows, and they
    // survive recomposition but not leaving the composition.
    var name by remember { mutableStateOf("") }
    var singer by remember { mutableStateOf("") }
    var duration by remember { mutableStateOf("") }
    var cover by remember { mutableStateOf("") }
    var lyrics by remember { mutableStateOf("") }
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var building by remember { mutableStateOf(false) }
    // A StateFlow hands its current value to a new collector at once, so the form fills on first
    // composition. Each new JSON string overwrites every field, including the user's edits.
    LaunchedEffect(musicInfoFlow) {
        musicInfoFlow.collectLatest {
            it.parseMusicChunk().also { item ->
                name = item.name
                singer = item.singer
                duration = item.duration
                cover = item.cover.orEmpty()
                // Lyrics are also written by the lrcFlow collector, so whichever flow emits later
                // decides the text shown.
                lyrics = item.lyrics
            }
        }
    }
    // Keyed on the flow instance, so each effect restarts only if the caller passes a different
    // flow object.
    LaunchedEffect(lrcFlow) {
        lrcFlow.collectLatest {
            lyrics = it
        }
    }
    LaunchedEffect(bitmapFlow) {
        bitmapFlow.collectLatest {
            bitmap = it
        }
    }
    // The screen never sets building itself. Only a true on buildFlow from the caller stops a
    // second tap from calling build again.
    LaunchedEffect(buildFlow) {
        buildFlow.collectLatest {
            building = it
        }
    }
    // Both animations come from raw resources: resId plays while no song is loaded, and
    // loadingResId plays during processing.
    val idleComposition = rememberLottieComposition(spec = LottieCompositionSpec.RawRes(resId))
    val loadingComposition = rememberLottieComposition(spec = LottieCompositionSpec.RawRes(loadingResId))
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // Long-pressing anywhere in the header row calls pickZip. onClick is empty, so a plain tap
        // on the row does nothing, while the New button inside it keeps its own click.
        Row(
            modifier = Modifier.combinedClickable(onLongClick = pickZip, onClick = {}),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // The subtitle appears only while processState is true and is null otherwise.
            Title("音乐", if (processState.value) "正在压缩歌曲" else null)
            Spacer(modifier = Modifier.weight(1f))
            ExtendedFloatingActionButton(
                onClick = pickFile,
                modifier = Modifier.height(40.dp),
                text = { Text("新建") },
                icon = {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "",
                        tint = Color.White
                    )
                },
                containerColor = btnColor
            )
        }
        Spacer(modifier = Modifier.height(20.dp))
        // While processing, the loading animation replaces the whole form, so no field or button
        // can be used.
        if (processState.value) {
            LottieAnimation(
                composition = loadingComposition.value, modifier = Modifier.fillMaxSize(),
                iterations = LottieConstants.IterateForever
            )
        } else {
            // weight(1f) gives this column the height left under the header, which lets the lyrics
            // field stretch.
            Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The form appears only once a duration is present. Until then the idle animation
                // fills the area.
                if (duration.isNotBlank()) {
                    OutlinedTextField(
                        value = name, onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("标题")
                        }
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    OutlinedTextField(
                        value = singer, onValueChange = { singer = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("歌手")
                        }
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Edits are dropped, so this field always shows the duration from
                    // musicInfoFlow.
                    OutlinedTextField(
                        value = duration, onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("时长")
                        }
                    )
                    // A non-blank cover string wins over a picked bitmap. For example, if the JSON
                    // carries a cover and the user also picked an image, only the cover string is
                    // shown.
                    if (cover.isNotBlank()) {
                        Spacer(modifier = Modifier.height(20.dp))
                        AsyncImage(
                            model = cover, contentDescription = "", modifier = Modifier.size(200.dp)
                        )
                    } else if (bitmap != null) {
                        Spacer(modifier = Modifier.height(20.dp))
                        Text("封面")
                        AsyncImage(
                            model = bitmap, contentDescription = "", modifier = Modifier.size(200.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    // weight(1f) lets the lyrics field take the rest of the column height.
                    OutlinedTextField(
                        value = lyrics,
                        onValueChange = { lyrics = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .weight(1f),
                        label = { Text("歌词") }
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The cover picker appears only when the song has no cover string,
                        // matching the rule that a cover string hides any picked bitmap.
                        if (cover.isBlank()) {
                            Button(onClick = pickCover) {
                                Text("修改封面")
                            }
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Button(onClick = pickLyrics) {
                            Text("修改歌词")
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        // The checks run in order: a blank name shows a Toast and returns;
                        // otherwise, while building is true, only a Toast is shown and build is
                        // not called.
                        Button(onClick = {
                            if (name.isBlank()) {
                                Toast.makeText(context, "歌曲名称不能为空", Toast.LENGTH_SHORT).show()
                                return@Button
                            }
                            if (building) {
                                Toast.makeText(context, "正在打包中", Toast.LENGTH_SHORT).show()
                            } else {
                                // Both the cover string and the bitmap are passed, so the caller
                                // decides which to use. cover is an empty string when the song had
                                // none.
                                build(
                                    MusicItem(
                                        name = name,
                                        singer = singer,
                                        duration = duration,
                                        cover = cover,
                                        lyrics = lyrics
                                    ),
                                    bitmap
                                )
                            }
                        }) {
                            Spacer(modifier = Modifier.width(20.dp))
                            // The label follows buildFlow through the building state.
                            Text(if (building) "打包中" else "打包")
                            Spacer(modifier = Modifier.width(20.dp))
                        }
                    }
                } else {
                    LottieAnimation(
                        composition = idleComposition.value, modifier = Modifier.fillMaxSize(),
                        iterations = LottieConstants.IterateForever
                    )
                }
            }
        }
    }
    // onDismissRequest does nothing, so tapping outside or pressing back keeps the dialog open.
    // Only the Back button sets installDialogShow to false, and nothing here closes it after
    // install.
    if (installDialogShow.value) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!installing.value) {
                            // Guarded by installing so repeated taps during an install do not
                            // start another one.
                            install()
                        }
                    }
                ) {
                    // installing comes from the caller, so this label changes only when the caller
                    // updates that state.
                    Text(if (installing.value) "正在安装" else "安装")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        installDialogShow.value = false
                    }
                ) {
                    Text("返回")
                }
            },
            title = { Text("安装", fontWeight = FontWeight.Bold) },
            text = { Text("是否立即安装?") }
        )
    }
}

/**
 * The song that musicInfoFlow holds as JSON; an empty one while it is blank.
 */
fun String.parseMusicChunk(): MusicItem = if (isBlank()) MusicItem() else Json.decodeFromString(this)
