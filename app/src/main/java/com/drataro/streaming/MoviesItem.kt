/*
 * Shows a "Filmes" cover row of the public titles whose type is exactly "movie" and that are
 * available, kept in catalog order.
 */
package com.drataro.streaming

import androidx.compose.runtime.Composable

// Fileira "Filmes".
internal class MoviesItem(
    private val publicTitles: List<Title>,
    private val onOpen: (Title) -> Unit,
) {
    @Composable
    fun content() {
        val movies = publicTitles.filter { it.type == "movie" && it.available() }
        CoverRow("Filmes", movies, onOpen = onOpen)
    }
}
