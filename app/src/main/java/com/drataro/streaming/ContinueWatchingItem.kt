/*
 * Shows resumable watch progress as a cover row of the matching public titles.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.ContinueWatchingItem(
    onOpen: (Title) -> Unit,
    progresses: State<List<WatchProgress>>,
    publicTitles: List<Title>,
) {
    // Because distinct() runs after the descending time() sort, each slug keeps the position of
    // its latest entry, and slugs with no public title are dropped.
    val rows = progresses.value.filter { it.resumable() }.sortedByDescending { it.time() }.map { it.titleSlug }.distinct().mapNotNull { slug -> publicTitles.find { it.slug == slug } }
    CoverRow("Continuar assistindo", rows, onOpen = onOpen)
}
