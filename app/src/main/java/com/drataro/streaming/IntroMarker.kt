package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class IntroMarker(
    val startSeconds: Double = 0.0,
    val endSeconds: Double = 0.0,
) {
    // True when the playback position lies inside a valid intro range that ends before the known duration.
    fun visible(positionMs: Long, durationMs: Long): Boolean {
        // NaN, infinite, negative or empty ranges never show the intro.
        if (!startSeconds.isFinite() || !endSeconds.isFinite() || startSeconds < 0 || endSeconds <= startSeconds) return false
        val position = positionMs.toDouble()
        // Start is inclusive and end exclusive; a durationMs of zero or less skips the end check.
        return position >= startSeconds * 1000 && position < endSeconds * 1000 &&
            (durationMs <= 0L || endSeconds * 1000 < durationMs.toDouble())
    }
}
