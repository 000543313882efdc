/*
 * Renders one row of a cover grid in a lazy list: items holds rows already split into groups, and
 * invoke draws the row at index as equal-weight covers, each opening its title through openTitle
 * when tapped.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CoverRowItem(
    private val items: List<List<Title>>,
    private val columns: Int,
    private val openTitle: (Title) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or the list lookup throws.
        val rowItems = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            rowItems.forEach { title ->
                Cover(
                    title,
                    Modifier.weight(1f),
                    action = TitleOpenAction(openTitle, title)
                )
            }
            // Fill a short last row with empty cells so covers keep the same width
            repeat(columns - rowItems.size) {
                // With columns 3 and one title, two spacers are added, so the cover keeps a third
                // of the width; a row longer than columns gets none, since repeat skips negative
                // counts.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
