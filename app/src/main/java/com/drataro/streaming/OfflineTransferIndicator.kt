/*
 * Tracks offline download state for one account by loading the site's offline page in an invisible
 * WebView and reading messages that the page sends through a JavaScript bridge.
 * rememberOfflineTransfers keeps a Compose state map keyed by offlineKey strings and rebuilds both
 * the map and the WebView when the account changes. OfflineTransferIcon takes one entry of that
 * map, or null, and shows an idle, done or in-progress icon.
 */
package com.drataro.streaming

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * An episode with id "abc" gives "episode:abc"; any other item uses its mediaType as the prefix.
 */
fun offlineKey(item: PlaybackItem) = "${if (item.episode) "episode" else item.mediaType}:${item.id}"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun rememberOfflineTransfers(email: String): Map<String, OfflineTransfer> {
    // The map below is remembered per account, so switching accounts starts from an empty map.
    val account = remember(email) { offlineAccountSubject(email) }
    val progress = remember(account) { mutableStateMapOf<String, OfflineTransfer>() }
    // A hidden WebView on the offline page reports transfer state through a JS bridge.
    if (account.isNotEmpty()) key(account) {
        AndroidView({ context ->
            val url = Uri.parse(DrataroRepository.site).buildUpon().path("/offline/")
                .appendQueryParameter("app", "1")
                .appendQueryParameter("monitor", "1")
                .build()
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                webViewClient = object : WebViewClient() {
                    // Returning true for any URL other than the monitor page cancels that
                    // navigation, so the WebView stays on this page.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ) = request.url != url
                }
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun onState(json: String) {
                        // Malformed JSON is ignored.
                        val data = runCatching { JSONObject(json) }.getOrNull() ?: return
                        // A message is used only if it carries drataroTransfer 5 and the current
                        // account's subject.
                        if (data.optInt("drataroTransfer") != 5 ||
                            data.optString("subject") != account
                        ) return
                        // JavascriptInterface calls arrive off the UI thread, so post moves the
                        // state map changes onto the WebView's UI thread.
                        post {
                            val saved = data.optJSONArray("saved")
                            if (saved != null) {
                                // A "saved" list replaces all completed entries and marks every
                                // listed key as done, while busy entries are kept.
                                progress.entries.removeAll { it.value.complete }
                                repeat(saved.length()) {
                                    progress[saved.optString(it)] = OfflineTransfer(100, true)
                                }
                                return@post
                            }
                            val key = data.optString("key")
                            // Only keys such as "feature:abc-12" are accepted, with a known prefix
                            // and 1 to 160 lowercase letters, digits or hyphens.
                            if (!Regex("""(episode|feature|extra|trailer):[a-z0-9-]{1,160}""")
                                    .matches(key)
                            ) return@post
                            // downloaded wins over busy; busy progress is clamped so 150 becomes
                            // 99 and -5 becomes 0, leaving 100 for finished transfers.
                            when {
                                data.optBoolean("downloaded") ->
                                    progress[key] = OfflineTransfer(100, true)

                                data.optBoolean("busy") ->
                                    progress[key] = OfflineTransfer(
                                        data.optInt("progress").coerceIn(0, 99), false
                                    )

                                else -> progress.remove(key)
                            }
                        }
                    }
                }, "DrataroDownloads")
                loadUrl(url.toString())
            }
        }, Modifier.size(0.dp), onRelease = { web ->
            web.removeJavascriptInterface("DrataroDownloads")
            web.stopLoading()
            web.destroy()
        })
    }
    // Callers read this live map and recompose as entries change.
    return progress
}

@Composable
fun OfflineTransferIcon(transfer: OfflineTransfer?, idleLabel: String) {
    // No entry means no known transfer, so the caller's label describes the download icon.
    if (transfer == null) {
        Icon(Icons.Default.Download, idleLabel)
    } else if (transfer.complete) {
        Icon(Icons.Default.Check, "Baixado")
    } else Box(
        Modifier.size(36.dp).semantics {
            contentDescription = "Baixando: ${transfer.progress}%"
        },
        contentAlignment = Alignment.Center
    ) {
        // A progress of 42 fills 0.42 of the ring.
        CircularProgressIndicator(
            { transfer.progress / 100f }, Modifier.size(34.dp), blue, 3.dp
        )
        Icon(Icons.Default.Download, null, Modifier.size(18.dp))
    }
}
