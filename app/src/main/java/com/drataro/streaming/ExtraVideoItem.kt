/*
 * Turns an index into a text button for one extra video, handing the click to ExtraPlayAction and
 * the label to ExtraLabelContent, both built for that item.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws one button per extra video; index must be within items.
 */
internal class ExtraVideoItem(
    private val items: List<ExtraVideo>,
    private val context: Context,
    private val title: Title,
    private val selectedSection: MutableState<String>,
    private val kind: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val extra = items[index]
        // Along with context and title, the click action receives the shared selectedSection
        // state.
        TextButton(
            onClick = ExtraPlayAction(context, extra, title, selectedSection),
            modifier = Modifier.padding(horizontal = 20.dp)
        ) {
            // with makes the label object the receiver, so invoke() draws it inside the button.
            with(ExtraLabelContent(kind, extra)) { invoke() }
        }
    }
}
