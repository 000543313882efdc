/*
 * Adds the clock gaps between consecutive samples to totalMs, judging each call against the
 * previous one; the first call never counts because its elapsed time is zero.
 */
package com.drataro.streaming

/** Accumulates active watch time — only advancing, playing samples count. */
class WatchTimeAccumulator {
    var totalMs: Long = 0
        private set
    private var prevClock: Long? = null
    private var prevPosition: Long = 0
    private var prevPlaying = false

    fun sample(clockMs: Long, positionMs: Long, playing: Boolean) {
        val elapsed = prevClock?.let { clockMs - it } ?: 0L
        val posDelta = positionMs - prevPosition
        // Both samples must be playing, 1–5000 ms apart, with position advancing by at most
        // max(6×gap+1000, 5000); for example, a 2000 ms gap allows 13000 ms.
        val qualifies = playing && prevPlaying &&
            elapsed in 1..5000 && posDelta > 0 && posDelta <= maxOf(elapsed * 6 + 1000, 5000)
        if (qualifies) totalMs += elapsed
        prevClock = clockMs
        prevPosition = positionMs
        prevPlaying = playing
    }
}
