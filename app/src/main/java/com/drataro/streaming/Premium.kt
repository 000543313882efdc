/*
 * Serializable premium flag that decodes as false when the field is absent.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Premium(
    val isPremium: Boolean = false,
)
