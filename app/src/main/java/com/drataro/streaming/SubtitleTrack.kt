/*
 * Serializable subtitle track description; any omitted field falls back to its default, with
 * WebVTT as the MIME type.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleTrack(
    val id: String = "",
    val name: String = "Legenda",
    val languageCode: String = "",
    val url: String = "",
    val mimeType: String = "text/vtt"
)
