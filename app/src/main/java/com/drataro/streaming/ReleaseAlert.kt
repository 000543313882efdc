/*
 * Serializable record holding in-app and email alert flags for one title.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * Flags absent from the input decode as 0.
 */
@Serializable
data class ReleaseAlert(
    val title_id: String,
    val in_app_enabled: Int = 0,
    val email_enabled: Int = 0,
)
