package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackItem(
    val id: String,
    val titleSlug: String,
    val seriesTitle: String,
    val label: String,
    val season: Int = 0,
    val number: Int = 0,
    val video: Video,
    val episode: Boolean = false,
    /** Kind of media behind the playable video; defaults to "feature". */
    val mediaType: String = "feature",
    val durationSeconds: Int = 0,
) {
    /**
     * Joins provider and video id with a colon, e.g. "yt" and "a1" give "yt:a1".
     */
    fun videoKey(): String = "${video.provider}:${video.videoId}"
}
