/*
 * Builds playback sources from the default media3 factory and, when an external audio track is
 * set, merges that track with the main source so both play together. Whether the merge happens
 * depends on externalAudio at the moment createMediaSource runs. DRM and load-error settings go to
 * the one shared delegate, so they apply to both the main and the audio source.
 */
package com.drataro.streaming

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

@OptIn(UnstableApi::class)
internal class DrataroMediaSources(context: Context) : MediaSource.Factory {
    private val delegate = DefaultMediaSourceFactory(context)
    /**
     * Read on each createMediaSource call; null makes the item play alone from the primary source.
     */
    var externalAudio: AudioTrack? = null

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val primary = delegate.createMediaSource(mediaItem)
        val audio = externalAudio ?: return primary
        val builder = MediaItem.Builder().setUri(DrataroRepository.absolute(audio.url))
        // Only pass on MIME types that describe audio or an HLS playlist
        audio.mimeType?.takeIf { it.startsWith("audio/") || it.contains("mpegurl", ignoreCase = true) }?.let {
            builder.setMimeType(it)
        }
        // The true flag makes the merger adjust period time offsets so the video and audio sources
        // line up.
        return MergingMediaSource(true, primary, delegate.createMediaSource(builder.build()))
    }

    override fun getSupportedTypes(): IntArray = delegate.supportedTypes
    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory = apply { delegate.setDrmSessionManagerProvider(provider) }
    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory = apply { delegate.setLoadErrorHandlingPolicy(policy) }
}
