/*
 * Carries one episode's data as a kotlinx.serialization data class in which every property has a
 * default.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, so an empty object yields episode number 1, not
 * released, with no video.
 */
@Serializable
data class Episode(
    val id: String = "",
    val number: Int = 1,
    val title: String = "",
    val description: String = "",
    val isReleased: Boolean = false,
    val blockedBySeason: Boolean = false,
    val status: String = "",
    val video: Video? = null,
    val thumbnail_key: String? = null,
    val thumbnail_legacy_path: String? = null
)
