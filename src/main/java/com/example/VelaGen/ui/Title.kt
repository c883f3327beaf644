/*
 * Draws a one-line bold title that scrolls sideways when it does not fit, with an optional smaller
 * subtitle underneath, and reports long presses on the whole block.
 */
package com.example.VelaGen.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Title(
    str: String,
    subStr: String? = null,
    subOffset: Dp = 0.dp,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null
) {
    // The empty onClick makes a tap do nothing, so only a long press reaches the caller.
    Column(
        modifier = modifier.combinedClickable(
            onLongClick = onLongClick,
            onClick = {}
        )
    ) {
        // With maxLines of 1, basicMarquee scrolls a too-long title sideways instead of wrapping
        // it.
        Text(
            text = str,
            modifier = Modifier
                .basicMarquee(),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 26.sp,
            maxLines = 1
        )

        // An empty subStr still adds the spacer and an empty line; only null leaves both out.
        if (subStr != null) {
            // Padding of 1dp on each side gives a 2dp gap.
            Spacer(modifier = Modifier.padding(1.dp))
            // The start insets add up, so a subOffset of 8dp starts the subtitle 12dp in.
            Text(
                text = subStr,
                modifier = Modifier.padding(horizontal = 4.dp)
                    .padding(start = subOffset),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
