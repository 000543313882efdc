/*
 * Shows the empty-state text for a lazy list, chosen by the selected section. It reads the section
 * value during composition, so changing the section recomposes the message.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class NoExtrasMessage(private val selectedSection: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only the exact value "trailers" gets the no-trailers message, and every other value
        // falls back to the no-extras one.
        Text(
            if (selectedSection.value == "trailers") "Nenhum trailer disponível." else "Nenhum extra disponível.",
            Modifier.padding(20.dp),
            color = Color.LightGray
        )
    }
}
