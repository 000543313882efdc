/*
 * Runs a suspend block and discards any exception it throws.
 */
package com.drataro.streaming

private suspend inline fun launchEngagement(crossinline block: suspend () -> Unit) {
    runCatching {
        block()
    }
}
