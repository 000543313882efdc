package com.drataro.streaming

import java.util.Locale

// Indices of the first native audio track per distinct language; tracks without a known language share one key.
fun distinctNativeAudioIndices(languages: List<String>): List<Int> {
    // Blank, "und", "unknown" and "original" all become "", so they count as one unknown language.
    val normalized = languages.map { lang ->
        audioLanguage(lang).takeIf { it.isNotBlank() && it !in setOf("und", "unknown", "original") }.orEmpty()
    }
    // Unknown tracks reuse the first known key: normalized ["en", "", "es"] gives keys en, en, es,
    // so indices [0, 2].
    val fallback = normalized.firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "original" }
    val seen = mutableSetOf<String>()
    return normalized.mapIndexedNotNull { index, language ->
        val key = language.ifBlank { fallback }
        if (seen.add(key)) index else null
    }
}

fun hasAlternativeAudio(nativeLanguages: List<String>, external: List<AudioTrack>): Boolean =
    external.any { it.url.isNotBlank() } || distinctNativeAudioIndices(nativeLanguages).size > 1

// Label for the source/original version: the trimmed editorial name, or "Original" when blank.
fun originalAudioLabel(editorialName: String?): String = editorialName?.trim().orEmpty().ifBlank { "Original" }

// Human label for a native audio track; unknown or missing languages fall back to the caller-supplied name.
fun nativeAudioLabel(language: String, fallback: String): String {
    val code = audioLanguage(language)
    return when (code) {
        "en", "eng" -> "Inglês"
        "es", "spa" -> "Espanhol"
        "pt", "por" -> "Português"
        "", "und", "unknown", "original" -> fallback
        else -> Locale.forLanguageTag(code).getDisplayLanguage(Locale.forLanguageTag("pt-BR"))
            .replaceFirstChar { it.titlecase() }.ifBlank { fallback }
    }
}
