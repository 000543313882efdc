package com.drataro.streaming

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Seção "Adicionados recentemente": sem dados da home, usa o catálogo público em ordem inversa.
internal class RecentCoversItem(
    private val onOpen: (Title) -> Unit,
    private val state: State<CatalogState>,
    private val publicTitles: List<Title>,
) {
    @Composable
    fun content() {
        val st = state.value
        // Home order is kept as is. Only the public fallback is reversed, so its last titles show
        // first.
        val recentTitles = st.home.recentlyAdded.filter { it.available() }
            .ifEmpty { publicTitles.filter { it.available() }.reversed() }
        CoverRow(
            "Adicionados recentemente",
            recentTitles,
            onOpen = onOpen,
        )
    }
}
