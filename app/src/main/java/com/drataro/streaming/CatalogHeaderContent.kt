/*
 * Draws the catalog list header: the caller's header lambda first, then a search field only while
 * tab holds 4, then an empty-state message when entries is empty. Tab and query are state held by
 * the caller, and the field writes each keystroke straight into query, so any code reading that
 * state sees the new text.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Cabeçalho da lista: campo de busca na aba 4 e mensagem quando não há títulos.
internal class CatalogHeaderContent(
    private val header: @Composable () -> Unit,
    private val entries: List<Title>,
    private val tab: MutableIntState,
    private val query: MutableState<String>,
) {
    @Composable
    fun content() {
        header()
        if (tab.intValue == 4) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = { Text("Buscar") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp).testTag("catalog-search-input"),
            )
        }
        // The wording follows tab at this moment: tab 5 says the list is empty, and any other tab
        // says nothing was found, including tab 4 after a search that matches no title.
        if (entries.isEmpty()) ScreenMessage(
            if (tab.intValue == 5) "Sua lista está vazia." else "Nenhum conteúdo encontrado.",
        )
    }
}
