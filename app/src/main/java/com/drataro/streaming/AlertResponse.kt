/*
 * Wraps release alerts; a missing alerts key decodes as an empty list.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AlertResponse(val alerts: List<ReleaseAlert> = emptyList())
