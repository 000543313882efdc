/*
 * Builds a click handler that opens playback of a single extra, passed as a one-item list built
 * from the extra and its parent title.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.runtime.MutableState

class ExtraPlayAction(
    private val context: Context,
    private val extra: ExtraVideo,
    private val title: Title,
    private val selectedSection: MutableState<String>
) : () -> Unit {
    /**
     * The media type is read when the click happens: "trailers" gives "trailer", and any other
     * section value gives "extra".
     */
    override fun invoke() = context.openPlayback(
        listOf(
            PlaybackItem(
                id = extra.id,
                titleSlug = title.slug,
                seriesTitle = title.title,
                label = extra.title,
                video = extra.playable(),
                mediaType = if (selectedSection.value == "trailers") "trailer" else "extra"
            )
        )
    )
}
