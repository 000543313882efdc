/*
 * Serializable wrapper for one optional Title; a missing field decodes as null.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class TitleResponse(val title: Title? = null)
