/*
 * Refreshes the repository, then resolves continue titles, every 30 seconds until cancelled. An
 * exception from either call ends the loop.
 */
package com.drataro.streaming

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.refreshLoop(repo: DrataroRepository) {
    while (isActive) { repo.refresh(); repo.resolveContinueTitles(); delay(30_000) }
}
