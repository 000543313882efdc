/*
 * Holds one season as serializable data; every field has a default, so decoding tolerates omitted
 * keys.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * Omitted fields become number 1, released true and empty collections; assets is read through
 * AssetsSerializer.
 */
@Serializable
data class Season(
    val id: String = "",
    val number: Int = 1,
    val name: String = "",
    val year: Int? = null,
    val description: String = "",
    val meta: String = "",
    val status: String = "",
    val isReleased: Boolean = true,
    @Serializable(with = AssetsSerializer::class)
    val assets: Map<String, Asset> = emptyMap(),
    val episodes: List<Episode> = emptyList()
)
