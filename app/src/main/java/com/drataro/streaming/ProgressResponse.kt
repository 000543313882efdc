/*
 * Serializable holder for one optional WatchProgress and a list of them; absent fields decode as
 * null or empty.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ProgressResponse(
    val progress: WatchProgress? = null,
    val progresses: List<WatchProgress> = emptyList()
)
