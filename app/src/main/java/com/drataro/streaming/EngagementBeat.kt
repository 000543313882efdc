/*
 * Serializable record pairing a token with a sequence number and total milliseconds.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class EngagementBeat(
    val token: String,
    val sequence: Int,
    val totalMs: Long,
)
