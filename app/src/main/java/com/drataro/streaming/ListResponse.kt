/*
 * Serializable holder for title strings, empty when the key is absent.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ListResponse(val titles: List<String> = emptyList())
