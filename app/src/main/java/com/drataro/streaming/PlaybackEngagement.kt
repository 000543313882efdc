/*
 * Accumulates watched time for one video: sample opens a session once time is watched, retrying at
 * most every 30 seconds, then sends a beat every 60 seconds; finish sends a last beat.
 */
package com.drataro.streaming

import android.os.SystemClock

/** Tracks watched time for a video and reports it to the engagement service in periodic beats. */
class PlaybackEngagement(private val videoKey: String) {
    private val time = WatchTimeAccumulator(); private var token = ""; private var baseline = 0L; private var sequence = 0
    private var sentAt = 0L; private var retryAt = 0L; private var starting = false; private var finished = false
    fun sample(positionMs: Long, playing: Boolean) {
        if (finished) return
        val now = SystemClock.elapsedRealtime(); time.sample(now, positionMs, playing)
        if (time.totalMs > 0L && token.isBlank() && !starting && now >= retryAt) {
            starting = true; retryAt = now + 30_000L
            // Baseline is the time already watched, so beats count only later time; a result
            // arriving after finish is dropped.
            DrataroRepository.launchEngagement { val result = DrataroRepository.beginEngagement(videoKey); if (!finished && result != null) { token = result; baseline = time.totalMs; sequence = 0; sentAt = SystemClock.elapsedRealtime() }; starting = false }
        }
        if (token.isNotBlank() && now - sentAt >= 60_000L) flush()
    }

    private fun flush() {
        // Cumulative since baseline, not since the last beat: 90000 total minus 20000 baseline
        // sends 70000.
        val delta = time.totalMs - baseline
        if (token.isBlank() || delta <= 0L) return
        sentAt = SystemClock.elapsedRealtime()
        val beat = EngagementBeat(token, ++sequence, delta)
        DrataroRepository.launchEngagement { DrataroRepository.reportEngagement(beat) }
    }

    /**
     * Later calls do nothing, so only one final beat is sent.
     */
    fun finish() { if (!finished) { flush(); finished = true } }
}
