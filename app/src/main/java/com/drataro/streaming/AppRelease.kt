/*
 * Describes one app update offered for download, which validate checks before the release is
 * accepted.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * When decoded data omits them, minSdk falls back to 26 and notes to an empty string.
 */
@Serializable
data class AppRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val bytes: Long,
    val certificateSha256: String,
    val minSdk: Int = 26,
    val notes: String = "",
)
