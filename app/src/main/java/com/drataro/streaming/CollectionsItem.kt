package com.drataro.streaming

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Fileira de coleções; o clique guarda a coleção escolhida.
internal class CollectionsItem(
    private val state: State<CatalogState>,
    private val collection: MutableState<Collection?>,
) {
    @Composable
    fun content() {
        // Reading state.value here recomposes the row whenever the catalog state changes.
        val st = state.value
        CollectionsRow(st.collections) { collection.value = it }
    }
}
