package com.drataro.streaming

import android.content.Context

class EpisodeTransferAction(
    private val context: Context,
    private val transfer: OfflineTransfer?,
    private val queue: List<PlaybackItem>,
    private val episode: Episode
) : () -> Unit {
    /**
     * Opens the offline downloads, preselecting the episode only when it has no transfer yet.
     */
    override fun invoke() = context.openOfflineDownloads(
        queue.firstOrNull { it.episode && it.id == episode.id }?.takeIf { transfer == null }
    )
}
