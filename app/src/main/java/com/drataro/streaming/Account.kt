/*
 * Serializable account record; every field defaults to an empty string, so absent keys still
 * decode.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val id: String = "",
    val email: String = "",
    val name: String = ""
)
