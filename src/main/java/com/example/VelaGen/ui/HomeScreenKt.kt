@file:JvmName("HomeScreenKt")

package com.example.VelaGen.ui

import android.util.Log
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.VelaGen.StatesViewModel
import kotlinx.coroutines.channels.Channel

/**
 * A capacity of -1 is Channel.CONFLATED: only the latest unreceived event is kept, each send
 * replaces it, and sending never suspends.
 */
val MoreAppChannel = Channel<MoreAppEvent>(capacity = -1)
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    public fun HomeScreen(
        router: (route:String,data:String)->Unit,
        onWebView:(link:String,name:String)->Unit,
        helloNodeDir:String,
        startNode:()->Unit,
        testBuild:(()->Unit)?=null
    ) {
        // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so it persists
        // across recompositions.
        val statesViewModel = viewModel<StatesViewModel>()
        val context=LocalContext.current
        val more = statesViewModel.velaAppFlow
        Log.i("TAG", "set more")
        val scope = rememberCoroutineScope()
        val state = remember {
            mutableStateOf(false)
        }

        // dialogState and curAppState are handed to each grid item, which can open the dialog for
        // its app.
        val dialogState= remember {
            mutableStateOf(false)
        }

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
            // With two fixed columns, the header and footer share the first row, and the apps
            // follow two per row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    homeScreenHeader(router)
                }
                item {
                    homeScreenFooter(router) }
                /**
                 * Vela应用程序列表
                 */
                items(more) {
                    homeScreenItem(it,onWebView,curAppState,dialogState)
                }
                item { homeScreenLambda1() }
            }
        }
        // The dialog is composed only when it is open and an app is selected, so the !! reads
        // below always see a non-null app.
        if (dialogState.value&&curAppState.value!==null) {
            AlertDialog(
                onDismissRequest = { dialogState.value = false },
                confirmButton = {
                    Text(text = "卸载",
                            modifier = Modifier.combinedClickable(
                                onLongClick = homeScreenUninstallClick(curAppState,dialogState),
                               onClick = homeScreenUninstallLongClick(context)))   },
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
                title = { homeScreenLambda2() },
                text = {
                    Column {
                        Text(text = curAppState.value!!.name)
                        Text(text = "作者:${curAppState.value!!.author}")
                        Spacer(modifier = Modifier.height(10.dp))
                        // A null link is shown as an empty field.
                        OutlinedTextField(
                            value = curAppState.value!!.link ?: "",
                            onValueChange = homeScreenLinkChange(curAppState,statesViewModel),
                            label = { homeScreenLambda3() })
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            )
        }

    }
