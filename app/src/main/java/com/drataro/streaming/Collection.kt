/*
 * Serializable named group of title slugs; defaults on every field let payloads omit any key.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Collection(
    val id: String = "",
    val name: String = "",
    val coverKey: String? = null,
    val coverUrl: String? = null,
    val titleSlugs: List<String> = emptyList(),
    val order: Int = 0,
)
