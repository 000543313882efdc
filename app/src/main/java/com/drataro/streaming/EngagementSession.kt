/*
 * Serializable token holder; the default lets decoding succeed when token is missing.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class EngagementSession(val token: String = "")
