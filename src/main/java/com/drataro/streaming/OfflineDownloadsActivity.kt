package com.drataro.streaming

import android.content.Context
import android.content.Intent
import java.security.MessageDigest
import java.util.Base64

/**
 * A blank or whitespace-only email gives an empty subject, which turns monitoring off. Otherwise
 * this is unpadded URL-safe Base64 of SHA-256.
 */
fun offlineAccountSubject(email: String) = email.trim().lowercase()
    .takeIf(String::isNotBlank)
    ?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()) }
    ?.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    .orEmpty()

fun Context.openOfflineDownloads(item: PlaybackItem? = null) {
    startActivity(Intent(this, OfflineDownloadsActivity::class.java).apply {
        item?.let {
            putExtra("type", if (it.episode) "episode" else it.mediaType)
            putExtra("id", it.id)
        }
    })
}
