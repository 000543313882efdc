/*
 * Serializable login state; every field has a default, so missing fields decode as signed out.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Session(val authenticated: Boolean = false, val account: Account? = null, val premium: Premium = Premium())
