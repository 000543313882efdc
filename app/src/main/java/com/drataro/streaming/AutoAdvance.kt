/*
 * Rotates the highlight pager on a timer until its coroutine is cancelled.
 */
package com.drataro.streaming

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Ticks where the user is scrolling are skipped, and the modulo wraps around, so page 4 of 5
 * advances to page 0.
 */
internal suspend fun CoroutineScope.autoAdvance(pager: PagerState, highlights: List<Title>) { while (isActive) { delay(6_500); if (!pager.isScrollInProgress) pager.animateScrollToPage((pager.currentPage + 1) % highlights.size) } }
