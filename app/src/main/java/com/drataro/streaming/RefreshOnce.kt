package com.drataro.streaming

/**
 * Runs a single refresh, without the continue-title resolution that refreshLoop adds.
 */
internal suspend fun refreshOnce(repo: DrataroRepository) { repo.refresh() }
