/*
 * Draws an extra's label inside a row, with a play icon followed by the kind and the extra's title
 * joined by a middle dot.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ExtraLabelContent(
    private val kind: String,
    private val extra: ExtraVideo
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Default.PlayArrow, null)
        Text("$kind · ${extra.title}")
    }
}
