/*
 * Helpers that turn stored title and video fields into display and playback values: released extra
 * videos, a checked Mux playback ID, a short audio language code, a rating image path, supported
 * quality heights, a coming-soon label and runtime text. drataroJson is the shared decoder, which
 * skips unknown keys.
 */
package com.drataro.streaming

import java.net.URI
import kotlinx.serialization.json.Json

val drataroJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }

fun Title.detailMedia(section: String): List<ExtraVideo> {
    val videos = when (section) {
        "trailers" -> trailers
        "extras" -> extras
        else -> emptyList()
    }
    // Any section other than trailers or extras yields an empty list, and unreleased videos are
    // dropped.
    return videos.filter(ExtraVideo::isReleased)
}

/**
 * Returns the Mux playback ID of the video. The stored value may be either a
 * bare ID or an https URL whose last path segment is "<id>.m3u8".
 */
fun Video.playbackId(): String? {
    if (provider != "mux") return null
    val raw = videoId?.trim().orEmpty()
    val id = if (raw.startsWith("https://")) {
        runCatching { URI(raw).path.substringAfterLast('/').removeSuffix(".m3u8") }
            .getOrDefault("")
    } else raw
    return id.takeIf { it.matches(Regex("[A-Za-z0-9]{8,}")) }
}

fun audioLanguage(raw: String): String {
    val normalized = raw.lowercase().trim().replace('_', '-')
    return when {
        normalized.startsWith("pt") || normalized == "por" ||
            normalized.contains("portugu") -> "pt"
        normalized.startsWith("en") || normalized.contains("ingl") ||
            normalized.contains("english") -> "en"
        normalized.startsWith("es") || normalized == "spa" ||
            normalized.contains("espan") || normalized.contains("spanish") -> "es"
        else -> normalized.substringBefore('-').substringBefore(' ')
    }
}

fun Title.ratingImagePath(): String? {
    // A non-blank stored image path wins over the derived one.
    classification_image?.takeIf(String::isNotBlank)?.let { return it }
    val raw = classification_code?.trim().orEmpty()
    if (raw.isBlank()) return null

    val age = Regex("^A(?:L|\\d+)", RegexOption.IGNORE_CASE).containsMatchIn(raw) ||
        raw.contains("autoclassifica", ignoreCase = true)
    val digits = Regex("\\d+").find(raw)?.value.orEmpty()
    // "A14" becomes A14, "AL" or an autoclassification text without digits becomes AL, "16" stays
    // 16, and "L" or "Livre" becomes livre.
    val rating = when {
        age && digits.isNotBlank() -> "A$digits"
        age -> "AL"
        digits.isNotBlank() -> digits
        else -> raw.uppercase().let { if (it in setOf("L", "LIVRE")) "livre" else it }
    }
    return "assets/ratings/$rating.webp"
}

/** Keeps only the supported quality heights, without duplicates, highest first. */
fun offeredQualityHeights(heights: List<Int>): List<Int> =
    heights.filter { it in setOf(720, 1080, 2160) }.distinct().sortedDescending()

fun Title.comingSoonLabel(): String? {
    if (!visible() || isReleased) return null
    // Titles that are released or where visible() is false get no label, and a non-blank
    // availability text replaces the default.
    availability_text?.trim()?.takeIf(String::isNotEmpty)?.let { return it }
    return "Em breve"
}

/** Whole minutes as "45 min", or "1h 05min" from one hour on. */
fun formatRuntime(minutes: Int): String =
    if (minutes >= 60) "${minutes / 60}h ${(minutes % 60).toString().padStart(2, '0')}min" else "$minutes min"
