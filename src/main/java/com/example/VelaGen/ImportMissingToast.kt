/*
 * Shows a fixed short toast on the activity when invoked; the coroutine scope argument plays no
 * part.
 */
package com.example.VelaGen

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class ImportMissingToast(private val activity: MainActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, "未导入打包环境", Toast.LENGTH_SHORT).show()
    }
}
