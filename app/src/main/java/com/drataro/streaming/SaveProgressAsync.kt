/*
 * Starts a coroutine in the receiver scope that saves playback progress, returning without waiting
 * for it.
 */
package com.drataro.streaming

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.saveProgressAsync(item: PlaybackItem, position: Long, duration: Long, completed: Boolean) {
    launch {
        DrataroRepository.saveProgress(item, position, duration, completed)
    }
}
