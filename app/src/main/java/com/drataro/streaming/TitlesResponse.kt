/*
 * Serializable title list with a version string; both default to empty when absent.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class TitlesResponse(
    val version: String = "",
    val titles: List<Title> = emptyList()
)
