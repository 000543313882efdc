/*
 * Holds an extra video's metadata as a kotlinx-serializable record and turns it into a Video for
 * playback, preferring a nested Video over the flat provider fields.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys; an empty record yields a
 * youtube provider with null id and url.
 */
@Serializable
data class ExtraVideo(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val isReleased: Boolean = false,
    val video_provider: String = "youtube",
    val video_id: String? = null,
    val video_original_url: String? = null,
    val externalAudioTracks: List<AudioTrack> = emptyList(),
    val originalAudioName: String = "Original",
    // When present, playable() returns it instead of building one from the flat fields above.
    val video: Video? = null,
) {
    fun playable(): Video = video ?: Video(
        provider = video_provider,
        videoId = video_id,
        originalUrl = video_original_url,
        externalAudioTracks = externalAudioTracks,
        originalAudioName = originalAudioName,
    )
}
