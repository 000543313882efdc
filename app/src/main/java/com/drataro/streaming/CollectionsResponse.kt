/*
 * Serializable wrapper for a list of Collection records, empty when the key is absent.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class CollectionsResponse(
    val collections: List<Collection> = emptyList(),
)
