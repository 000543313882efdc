/*
 * Play action for one episode: finds it among the queue's episode items by id and opens playback
 * there, doing nothing if it is absent.
 */
package com.drataro.streaming

import android.content.Context

class EpisodeClick(
    private val queue: List<PlaybackItem>,
    private val context: Context,
    private val episode: Episode
) : () -> Unit {
    /**
     * Plays the whole queue, starting at this episode.
     */
    override fun invoke() {
        val index = queue.indexOfFirst { it.episode && it.id == episode.id }
        if (index >= 0) context.openPlayback(queue, index)
    }
}
