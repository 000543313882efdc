package com.drataro.streaming

/**
 * progress is 0–99 while in flight, and complete entries carry 100.
 */
data class OfflineTransfer(val progress: Int, val complete: Boolean)
