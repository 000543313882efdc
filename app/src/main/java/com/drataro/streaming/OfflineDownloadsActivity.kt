/*
 * Opens the site's offline downloads page in a full-screen WebView, optionally pointed at one
 * item, and derives a hashed account subject from an email. The launcher puts the item's type and
 * id into intent extras. onCreate then copies them onto the offline URL, installs the session
 * cookies and only then loads the page.
 */
package com.drataro.streaming

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import io.ktor.http.renderSetCookieHeader
import kotlinx.coroutines.launch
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

/**
 * Episodes are tagged "episode" and other items use their mediaType; with no item, no extras are
 * set and the URL carries only app=1.
 */
fun Context.openOfflineDownloads(item: PlaybackItem? = null) {
    startActivity(Intent(this, OfflineDownloadsActivity::class.java).apply {
        item?.let {
            putExtra("type", if (it.episode) "episode" else it.mediaType)
            putExtra("id", it.id)
        }
    })
}

/** The site's offline downloads page, with the signed-in session handed to its WebView. */
class OfflineDownloadsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized first, since the site and session cookies are read from the repository
        // below.
        DrataroRepository.initialize(this)
        val url = Uri.parse(DrataroRepository.site).buildUpon().path("/offline/").appendQueryParameter("app", "1")
        // Absent extras are skipped, so type "episode" and id "s1-e2" give
        // ?app=1&type=episode&id=s1-e2.
        listOf("type", "id").forEach { name -> intent.getStringExtra(name)?.let { url.appendQueryParameter(name, it) } }
        val web = WebView(this).apply {
            @Suppress("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
        }
        setContentView(web)
        // Cookies are set and flushed before loadUrl, so the first page request already carries
        // the session.
        lifecycleScope.launch {
            val cookies = CookieManager.getInstance()
            DrataroRepository.offlineSessionCookies().forEach { cookies.setCookie(DrataroRepository.site, renderSetCookieHeader(it)) }
            cookies.flush()
            web.loadUrl(url.build().toString())
        }
    }
}
