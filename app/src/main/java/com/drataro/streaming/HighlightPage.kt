/*
 * Shows one highlight as a Hero. Its saved badge comes from the shared set of saved slugs. Tapping
 * the Hero opens the title, and the save action toggles the title on the given scope, reporting
 * failures through message.
 */
package com.drataro.streaming

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable internal fun PagerScope.HighlightPage(index: Int, highlights: List<Title>, tablet: Boolean, scope: CoroutineScope, repo: DrataroRepository, saved: State<Set<String>>, open: (Title) -> Unit, message: MutableState<String>) {
    val title = highlights[index]
    // Reading saved.value here makes the page recompose when the saved set changes.
    val isSaved = saved.value.contains(title.slug)
    Hero(
        title,
        tablet,
        isSaved,
        { open(title) },
        { scope.launch { toggleSaved(repo, highlights, index, message) } }
    )
}
