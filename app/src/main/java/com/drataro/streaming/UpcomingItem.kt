/*
 * Shows an "Em breve" cover row of every public title that is not available, whatever its type,
 * which the movie and series rows leave out.
 */
package com.drataro.streaming

import androidx.compose.runtime.Composable

// Fileira "Em breve": títulos ainda indisponíveis.
internal class UpcomingItem(
    private val publicTitles: List<Title>,
    private val onOpen: (Title) -> Unit,
) {
    @Composable
    fun content() {
        val upcoming = publicTitles.filter { !it.available() }
        CoverRow("Em breve", upcoming, onOpen = onOpen)
    }
}
