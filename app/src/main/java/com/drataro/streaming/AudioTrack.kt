/*
 * Serializable audio track record; every field has a default, so decoding tolerates missing keys.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AudioTrack(
    val id: String = "",
    val name: String = "Áudio",
    val languageCode: String = "",
    val url: String = "",
    val mimeType: String? = null
)
