/*
 * Shows a "Séries" cover row of the public titles whose type is exactly "series" and that are
 * available, kept in catalog order.
 */
package com.drataro.streaming

import androidx.compose.runtime.Composable

// Fileira "Séries".
internal class SeriesItem(
    private val publicTitles: List<Title>,
    private val onOpen: (Title) -> Unit,
) {
    @Composable
    fun content() {
        val series = publicTitles.filter { it.type == "series" && it.available() }
        CoverRow("Séries", series, onOpen = onOpen)
    }
}
