/*
 * Serializable payload that carries a single video key and nothing else.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class EngagementStart(val videoKey: String)
