/*
 * Logs an info-level message under tag "TAG" saying reading a text file failed.
 */
package com.example.VelaGen.ui

import android.util.Log

private suspend fun logReadTxtFileFailure(){
    Log.i("TAG", "readTxtFile: 读取失败")
}
