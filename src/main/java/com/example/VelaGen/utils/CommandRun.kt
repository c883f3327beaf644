package com.example.VelaGen.utils

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.delay

suspend fun CommandRun(
    cmd:String
){
    val run = ProcessBuilder(cmd.trim().split(Regex("\\s+"))).redirectErrorStream(true).start()
    // The output is read to its end, so a full pipe cannot stop the command before waitFor.
    run.inputStream.use { it.readBytes() }
    // waitFor blocks this thread until the process ends, so exitValue below cannot throw.
    val res = run.waitFor()
    Log.i("CommandRun","result: $res ${run.exitValue()}")
}

suspend fun closeAllRunningNodes(){
    val ps = Runtime.getRuntime().exec(arrayOf("ps", "-ef"))
    // readLines returns once the command's output stream closes; only the lines of node are kept.
    val read = BufferedReader(InputStreamReader(ps.inputStream, Charsets.UTF_8)).use { it.readLines() }
        .filter { it.contains("node") }
    ps.waitFor()
    Log.i("PIDS",read.toString())
    read.forEach {
        // The PID is the second column of ps -ef.
        Runtime.getRuntime().exec(arrayOf("kill", "-9", it.trim().split(Regex("\\s+"))[1])).waitFor()
    }
    delay(100L)
}
