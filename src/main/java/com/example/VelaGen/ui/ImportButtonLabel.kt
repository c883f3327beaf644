/*
 * Draws the import button's label inside a Row and switches between an idle text and a busy text
 * with a small spinner, based on the shared wait flag. ImportBookAction sets that flag true before
 * reading the file and false once the chapters are read.
 */
package com.example.VelaGen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 导入按钮的标签行组件
 * 此函数用于在导入按钮上显示带有进度指示器的标签
 * 当等待状态为true时，显示“导入中”和一个圆形进度指示器，否则显示“导入”
 *
 * @param wait 书籍名称对话框是否等待
 */
@Composable
fun RowScope.ImportButtonLabel(wait: MutableState<Boolean>
) {
    // `this`表示`RowScope`的接收者，允许按原样使用`Row`的作用域
    if (wait.value) {
        // No progress value is passed, so the spinner is indeterminate. The 16dp size keeps it
        // near text height, and the 1dp top padding nudges it down next to the centred text.
        CircularProgressIndicator(
            modifier =
                Modifier
                    .size(16.dp)
                    .align(Alignment.CenterVertically)
                    .padding(top = 1.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            trackColor = MaterialTheme.colorScheme.secondary
        )
        // The gap exists only while busy, so the idle label has no leading space.
        Spacer(Modifier.width(6.dp))
    }
    // Reads wait.value again in the same composition, so the text matches whether the spinner is
    // shown.
    Text(if (wait.value) "导入中" else "导入", Modifier.align(Alignment.CenterVertically))
}
