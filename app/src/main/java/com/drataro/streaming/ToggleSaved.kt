/*
 * Toggles a highlight's saved state and sets a user message instead of throwing on failure.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState

internal suspend fun toggleSaved(repo: DrataroRepository, highlights: List<Title>, index: Int, message: MutableState<String>) {
    // runCatching also catches cancellation, so a cancelled toggle sets the message too.
    runCatching { repo.toggleList(highlights[index].slug) }.onFailure { message.value = "Não foi possível salvar sua lista." }
}
