package com.drataro.streaming

enum class OfflineStatus { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, REMOVED }

/**
 * progress is 0–99 while in flight, and complete entries carry 100.
 */
data class OfflineTransfer(val progress: Int, val complete: Boolean) {
    /** The bridge reports only downloaded or busy transfers. */
    val status get() = if (complete) OfflineStatus.COMPLETED else OfflineStatus.DOWNLOADING
}
