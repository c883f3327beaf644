/*
 * Shows one chapter of the book held in bookState as a full-width card with the chapter's name in
 * bold, followed by a 12 dp gap. The index picks the chapter. The longName flag switches between a
 * 62 dp card showing one line and an 88 dp card that wraps the name to two lines; text that still
 * does not fit ends in an ellipsis. Calling the instance as a composable reads the state, so the
 * card redraws whenever the book changes.
 */
package com.example.VelaGen.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.bandReader.ui.theme.itemColor

class ChapterItem(
    private val index: Int,
    private val longName: Boolean,
    private val bookState: MutableState<Book>,
) {
    @Composable
    operator fun invoke() {
        // Reading bookState.value here ties this composable to that state, so it recomposes when
        // the book changes. The index has to point at an existing chapter, or the lookup throws.
        val chapter = bookState.value.chapters[index]
        // Card height and maxLines both follow longName, so the taller card has room for a second
        // line. For example, longName = false gives a 62 dp card with one line.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (longName) 88.dp else 62.dp)
                .padding(horizontal = 4.dp, vertical = 0.dp)
                .clickable { },
            colors = CardDefaults.cardColors(containerColor = itemColor)
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart,
                        content = {
                            Text(
                                chapter.name,
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .fillMaxWidth(),
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = if (longName) 2 else 1
                            )
                        }
                    )
                }
            )
        }
        // The spacer sits outside the card, so it separates items that are stacked one after
        // another.
        Spacer(Modifier.height(12.dp))
    }
}
