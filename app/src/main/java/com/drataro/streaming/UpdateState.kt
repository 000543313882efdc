package com.drataro.streaming

import java.io.File

/**
 * The defaults give the idle state: no release, nothing checking, downloading or verifying.
 */
data class UpdateState(
    val release: AppRelease? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val downloaded: Long = 0,
    val ready: File? = null,
    /** User-facing message about the update. */
    val message: String? = null,
    /** True while the downloaded update is being verified. */
    val verifying: Boolean = false,
)
