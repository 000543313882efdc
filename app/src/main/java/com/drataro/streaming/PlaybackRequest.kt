/*
 * Serializable list of playback items plus a start index, which defaults to zero.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackRequest(
    val items: List<PlaybackItem>,
    val index: Int = 0,
)
