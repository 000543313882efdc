package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws one episode row. The index must be within items.
 */
internal class EpisodeItem(
    private val items: List<Episode>,
    private val title: Title,
    private val season: Season?,
    private val queue: List<PlaybackItem>,
    private val context: Context,
    private val repo: DrataroRepository,
    private val transfers: Map<String, OfflineTransfer>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Only clickable when title, season and episode are all released and a video exists
        val enabled = title.available() &&
            season?.isReleased == true &&
            episode.isReleased &&
            !episode.blockedBySeason &&
            episode.video != null
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 7.dp)
                .clickable(enabled = enabled, onClick = EpisodeClick(queue, context, episode)),
            shape = RoundedCornerShape(15.dp),
            color = panel
        ) {
            // The same enabled flag goes to the content, so the content sees the same flag that
            // gates clicks.
            EpisodeRowContent(repo, episode, title, enabled, transfers, context, queue)()
        }
    }
}
