/*
 * Stores the saved playback state for one video key, and derives whether playback can resume and
 * when the state was saved.
 */
package com.drataro.streaming

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class WatchProgress(
    val videoKey: String,
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val titleSlug: String = "",
    val savedAt: Long = 0,
    val updatedAt: String = "",
    val completed: Boolean = false,
) {
    /**
     * Resumes only past 8 s and, when the duration is known, more than 18 s before the end; for
     * example, a 100 s video resumes from 8 up to just under 82.
     */
    fun resumable(): Boolean =
        !completed && positionSeconds >= 8 &&
            (durationSeconds <= 0 || positionSeconds < durationSeconds - 18)
    // Wall-clock save time, or the parsed ISO date when none was saved.
    fun time(): Long = savedAt.takeIf { it > 0 } ?: runCatching { Instant.parse(updatedAt).toEpochMilli() }.getOrDefault(0L)
}
