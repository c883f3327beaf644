/*
 * Draws the home grid, with fixed reader and music tiles, a tile for each app in
 * StatesViewModel.velaAppFlow and an add tile, plus a dialog for one selected app. Taps leave
 * through the router and onWebView callbacks. Adding and uninstalling are sent as MoreAppEvent
 * values on moreAppChannel, while link edits go to StatesViewModel directly. The click helpers are
 * plain functions that build lambdas over two MutableState objects owned by HomeScreen, so the
 * grid and the dialog change the same selection and open flag.
 */
package com.example.VelaGen.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.VelaGen.R
import com.example.VelaGen.ItemApp
import com.example.VelaGen.StatesViewModel
import java.io.File
import kotlinx.coroutines.channels.Channel

/**
 * Only the latest unreceived event is kept, each send replaces it, and sending never suspends.
 */
val moreAppChannel = Channel<MoreAppEvent>(capacity = Channel.CONFLATED)
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    public fun HomeScreen(
        router: (route:String,data:String)->Unit,
        onWebView:(link:String,name:String)->Unit,
        helloNodeDir:String,
        startNode:()->Unit,
        testBuild:(()->Unit)?=null
    ) {
        // The one StatesViewModel object serves the activity and every screen.
        val statesViewModel = StatesViewModel
        val context=LocalContext.current
        // more is the ViewModel's list itself, so the grid shows the entries that changeLink and
        // the tests change.
        val more = statesViewModel.velaAppFlow
        Log.i("TAG", "set more")
        // dialogState and curAppState are handed to each grid item, which can open the dialog for
        // its app.
        val dialogState= remember {
            mutableStateOf(false)
        }

        // Holds a copy of the selected app; link edits replace it through copy(), which is what
        // redraws the dialog's text field.
        val curAppState= remember{
            mutableStateOf<VelaApp?>(null)
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "VelaGen",
                fontSize = 20.sp,
                color = Color.White
            )
            Spacer(modifier = Modifier.height(20.dp))
            // With two fixed columns, the reader and music tiles share the first row, and the apps
            // follow two per row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    homeScreenReaderItem(router)
                }
                item {
                    homeScreenMusicItem(router) }
                /**
                 * Vela应用程序列表
                 */
                items(more) {
                    // Every tile gets the same two states, so a long press on any tile overwrites
                    // the selection.
                    homeScreenItem(it,onWebView,curAppState,dialogState)
                }
                // The add tile comes after every app.
                item { homeScreenAddItem() }
            }
        }
        // The dialog is composed only when it is open and an app is selected, so the !! reads
        // below always see a non-null app.
        if (dialogState.value&&curAppState.value!==null) {
            // Uninstall needs a long press on its text; a plain tap only shows a toast.
            AlertDialog(
                onDismissRequest = { dialogState.value = false },
                confirmButton = {
                    Text(text = "卸载",
                            modifier = Modifier.combinedClickable(
                                onLongClick = homeScreenUninstallLongClick(curAppState,dialogState),
                               onClick = homeScreenUninstallClick(context)))   },
                dismissButton = {
                    Row {
                        Text(text = "取消", modifier = Modifier.clickable {
                            // The helper returns a lambda, and the trailing () runs it when the
                            // text is clicked.
                            homeScreenCancelClick(dialogState)() })
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(text = "重置链接", modifier = Modifier.clickable {
                               // Like cancel, this helper builds a lambda that is invoked on each
                               // click.
                               homeScreenResetClick(curAppState,statesViewModel)()
                        })
                    }
                },
                title = { homeScreenDialogTitle() },
                text = {
                    Column {
                        Text(text = curAppState.value!!.name)
                        Text(text = "作者:${curAppState.value!!.author}")
                        Spacer(modifier = Modifier.height(10.dp))
                        // A null link is shown as an empty field.
                        OutlinedTextField(
                            value = curAppState.value!!.link ?: "",
                            onValueChange = homeScreenLinkChange(curAppState,statesViewModel),
                            label = { homeScreenLinkLabel() })
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            )
        }

    }

@Composable
fun homeScreenReaderItem(router: (route: String, data: String) -> Unit) {
    ItemApp(name = "阅读器", description = "TXT 转手环小说", icon = R.drawable.reader, onClick = { router("reader", "band-reader") })
}

/**
 * Like the reader tile, but routes to music with band-music as the data.
 */
@Composable
fun homeScreenMusicItem(router: (route: String, data: String) -> Unit) {
    ItemApp(name = "音乐", description = "音频转手环音乐", icon = R.drawable.music, onClick = { router("music", "band-music") })
}

/**
 * An installed app: a tap opens its page (its link, else its folder), a long press its dialog.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun homeScreenItem(
    app: VelaApp,
    onWebView: (link: String, name: String) -> Unit,
    curAppState: MutableState<VelaApp?>,
    dialogState: MutableState<Boolean>
) {
    // Example: a null or blank link such as "  " falls back to app.path, say /files/watchface, and
    // the second argument is the last segment of the path, watchface, whichever page opens.
    ItemApp(
        name = app.name,
        description = app.description,
        iconPath = app.icon,
        onClick = { onWebView(app.link.takeUnless { it.isNullOrBlank() } ?: app.path, File(app.path).name) },
        onLongClick = {
            curAppState.value = app
            dialogState.value = true
        }
    )
}

@Composable
fun homeScreenAddItem() {
    // The channel is conflated, so a second tap before the first event is received replaces it
    // rather than queueing.
    ItemApp(name = "添加", description = "导入应用", icon = R.drawable.add, onClick = {
        moreAppChannel.trySend(MoreAppEvent.requestMoreApp)
    })
}

@Composable
fun homeScreenDialogTitle() {
    Text(text = "应用")
}

@Composable
fun homeScreenLinkLabel() {
    Text(text = "链接")
}

/**
 * Sends DeleteApp with the app's name, then closes the dialog; curAppState keeps its value until
 * the next long press sets it.
 */
fun homeScreenUninstallLongClick(curAppState: MutableState<VelaApp?>, dialogState: MutableState<Boolean>): () -> Unit = {
    curAppState.value?.let { moreAppChannel.trySend(MoreAppEvent.DeleteApp(it.name)) }
    dialogState.value = false
}

/**
 * Deletes nothing; it only tells the user to long press.
 */
fun homeScreenUninstallClick(context: Context): () -> Unit = {
    Toast.makeText(context, "长按卸载", Toast.LENGTH_SHORT).show()
}

fun homeScreenCancelClick(dialogState: MutableState<Boolean>): () -> Unit = {
    dialogState.value = false
}

/**
 * Reset goes through the same path as typing, with rawLink as the text, so the dialog copy and the
 * ViewModel both get it; a null rawLink becomes an empty link.
 */
fun homeScreenResetClick(curAppState: MutableState<VelaApp?>, statesViewModel: StatesViewModel): () -> Unit = {
    curAppState.value?.let { homeScreenLinkChange(curAppState, statesViewModel)(it.rawLink ?: "") }
}

/**
 * Nothing happens when no app is selected.
 */
fun homeScreenLinkChange(curAppState: MutableState<VelaApp?>, statesViewModel: StatesViewModel): (String) -> Unit = { link ->
    curAppState.value?.let {
        // it is the app from before this assignment; copy keeps its name, which is the key passed
        // to changeLink.
        curAppState.value = it.copy(link = link)
        statesViewModel.changeLink(it.name, link)
    }
}
