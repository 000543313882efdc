/*
 * Builds the square "Em alta" cover row from the available home trending titles, using the
 * available public titles only when none remain.
 */
package com.drataro.streaming

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Seção "Em alta": títulos disponíveis, sem slugs repetidos, com fallback para o catálogo público.
internal class TrendingCoversItem(
    private val tablet: Boolean,
    private val onOpen: (Title) -> Unit,
    private val state: State<CatalogState>,
    private val publicTitles: List<Title>,
) {
    @Composable
    fun content() {
        val st = state.value
        // Duplicate slugs are dropped after the fallback, keeping the first, and the cap comes
        // last: 9 distinct titles show 7 on a tablet and 5 otherwise.
        val trending = st.home.trending.filter { it.available() }
            .ifEmpty { publicTitles.filter { it.available() } }
            .distinctBy { it.slug }
            .take(if (tablet) 7 else 5)
        CoverRow(
            "Em alta",
            trending,
            square = true,
            onOpen = onOpen,
        )
    }
}
