/*
 * Serializable record with an optional storage key and legacy path.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Asset(
    val storageKey: String? = null,
    val legacyPath: String? = null,
)
