/*
 * Renders the top of the home screen as a horizontal pager of highlight titles with the header
 * drawn over it, then a row of page dots below. Titles come from the catalog carousel, or from the
 * public titles when no carousel entry is available. Each page is drawn by HighlightPage with the
 * shared scope, repository, saved ids and message state. When neither source gives a title, only
 * the header is shown.
 */
package com.drataro.streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.HomeSectionItem(
    header: @Composable () -> Unit,
    catalogState: State<CatalogState>,
    publicTitles: List<Title>,
    tablet: Boolean,
    scope: CoroutineScope,
    repository: DrataroRepository,
    savedIds: State<Set<String>>,
    onOpen: (Title) -> Unit,
    message: MutableState<String>,
) {
    val catalog = catalogState.value
    val carouselTitles = catalog.home.carousel.filter { it.available() }
    // The fallback applies only when no carousel entry passes available(); for example, with 8
    // available public titles the fallback pager shows the first 5.
    val carousel = carouselTitles.ifEmpty { publicTitles.filter { it.available() }.take(5) }

    if (carousel.isNotEmpty()) {
        val pagerState = rememberPagerState(pageCount = { carousel.size })
        val syncKey = carousel.map { it.slug }

        // Keying on the slug list restarts autoAdvance whenever the titles or their order change,
        // but not on every recomposition.
        LaunchedEffect(syncKey) {
            autoAdvance(pagerState, carousel)
        }

        Box(
            contentAlignment = Alignment.TopStart,
        ) {
            HorizontalPager(
                state = pagerState,
            ) { index ->
                HighlightPage(
                    index = index,
                    highlights = carousel,
                    tablet = tablet,
                    scope = scope,
                    repo = repository,
                    saved = savedIds,
                    open = onOpen,
                    message = message,
                )
            }

            // The header comes after the pager so that it is drawn on top of the pages.
            header()
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            carousel.forEachIndexed { index, _ ->
                val selected = pagerState.currentPage == index
                // The dot for the current page is widened to 28dp and drawn white, while the
                // others stay 7dp and gray. Tapping a dot animates the pager to its page.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .width(if (selected) 28.dp else 7.dp)
                        .height(7.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (selected) Color.White else Color.Gray)
                        .clickable {
                            // animateScrollToPage suspends, so it is launched in the passed scope
                            // instead of being called directly from the click handler.
                            scope.launch {
                                pagerState.animateScrollToPage(index)
                            }
                        },
                )
            }
        }
    } else {
        header()
    }
}
