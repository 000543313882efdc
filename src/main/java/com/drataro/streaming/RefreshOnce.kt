package com.drataro.streaming

/**
 * A single refresh that, unlike the loop, skips resolving continue titles.
 */
private suspend fun refreshOnce(repo: DrataroRepository) { repo.refresh() }
