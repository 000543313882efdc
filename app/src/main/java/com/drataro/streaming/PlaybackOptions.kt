/*
 * Serializable playback extras whose fields all have defaults, so omitted keys decode as empty
 * lists or null.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackOptions(
    val subtitleTracks: List<SubtitleTrack> = emptyList(),
    val intro: IntroMarker? = null,
    val externalAudioTracks: List<AudioTrack> = emptyList(),
)
