/*
 * Describes one serializable video entry: provider, identifier or source URL, start offset, extra
 * audio tracks and optional tokens.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them.
 */
@Serializable
data class Video(
    val provider: String = "youtube",
    val videoId: String? = null,
    val originalUrl: String? = null,
    val startSeconds: Double = 0.0,
    val externalAudioTracks: List<AudioTrack> = emptyList(),
    val originalAudioName: String = "Original",
    val playbackToken: String? = null,
    val drmToken: String? = null,
)
