/*
 * Serializable record pairing a video key with its position and duration, both stored as Doubles.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ProgressWrite(
    val videoKey: String,
    val positionSeconds: Double,
    val durationSeconds: Double
)
