/*
 * Serializable container pairing a version string with several title lists and a map of named
 * title lists.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as empty values instead of
 * failing.
 */
@Serializable
data class HomeResponse(
    val version: String = "",
    val carousel: List<Title> = emptyList(),
    val trending: List<Title> = emptyList(),
    val recentlyAdded: List<Title> = emptyList(),
    val sections: Map<String, List<Title>> = emptyMap(),
)
