package com.example.VelaGen.utils

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.delay

suspend fun CommandRun(
    cmd:String
){
    val run = Runtime.getRuntime().exec(cmd)
    // waitFor blocks this thread until the process ends, so exitValue below cannot throw.
    val res = run.waitFor()
    Log.i("CommandRun","result: $res ${run.exitValue()}")
}

suspend fun closeAllRunningNodes(){
    val cmd = "ps -ef | grep node"
    // readLines returns once the command's output stream closes.
    val read = BufferedReader(InputStreamReader(Runtime.getRuntime().exec(cmd).inputStream, Charsets.UTF_8)).readLines()
    Log.i("PIDS",read.toString())
    read.forEach {
        Runtime.getRuntime().exec("kill -9 $it")
    }
    delay(100L)
}
