/*
 * Serializable pair of title id and enabled flag; neither field has a default, so decoding
 * requires both.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AlertWrite(
    val titleId: String,
    val enabled: Boolean
)
