/*
 * Renders one episode as a row with a 16:9 thumbnail, a numbered title and a description. When the
 * episode is enabled and its video provider is "mux", it also shows a download button. Disabled
 * episodes get a gray title and "Em breve" instead of the description. The button's click handler
 * is an EpisodeTransferAction built from the context, this episode's transfer entry, the queue and
 * the episode. Its icon reads that same transfer entry, so the handler and the icon always
 * describe one transfer state.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class EpisodeRowContent(
    private val repository: DrataroRepository,
    private val episode: Episode,
    private val title: Title,
    private val enabled: Boolean,
    private val transfers: Map<String, OfflineTransfer>,
    private val context: Context,
    private val queue: List<PlaybackItem>
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each step of the elvis chain runs only when the step before it yields null, so the
            // title cover is reached only when both episode-specific sources give nothing.
            AsyncImage(
                // Thumbnail key first, then the legacy path, then the title cover
                model = repository.media(episode.thumbnail_key)
                    ?: episode.thumbnail_legacy_path?.let { repository.absolute(it) }
                    ?: repository.cover(title),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .width(126.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Numbers are zero-padded to two digits, so 3 becomes "E03" and 12 stays "E12",
                // while 123 gives "E123". With no overflow set, a title longer than two lines is
                // clipped rather than ellipsized.
                Text(
                    "E${episode.number.toString().padStart(2, '0')}: ${episode.title}",
                    color = if (enabled) Color.White else Color.Gray,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    if (enabled) episode.description else "Em breve",
                    color = Color.LightGray,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (enabled && episode.video?.provider == "mux") {
                // The transfers map is looked up with this "episode:" prefix plus the id, and the
                // same key feeds both the click handler and the icon.
                val key = "episode:${episode.id}"
                // Any change in the context, this episode's transfer entry, the queue or the
                // episode rebuilds the action. Otherwise the same instance survives recomposition.
                val action = remember(context, transfers[key], queue, episode) {
                    EpisodeTransferAction(context, transfers[key], queue, episode)
                }
                IconButton(onClick = action) { OfflineTransferIcon(transfers[key], "Baixar") }
            }
        }
    }
}
