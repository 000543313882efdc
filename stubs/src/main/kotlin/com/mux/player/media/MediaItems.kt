// Stand-in for the Mux Player SDK's MediaItems (see README): a playback ID becomes a media item
// on the stand-in stream host, which the stub server in stubs/ serves.
package com.mux.player.media

import android.net.Uri
import androidx.media3.common.MediaItem

object MediaItems {
    fun builderFromMuxPlaybackId(
        playbackId: String,
        playbackToken: String? = null,
        drmToken: String? = null,
    ): MediaItem.Builder {
        val uri = Uri.parse("https://stream.mux.example/$playbackId.wav").buildUpon()
        playbackToken?.let { uri.appendQueryParameter("token", it) }
        drmToken?.let { uri.appendQueryParameter("drm-token", it) }
        return MediaItem.Builder().setMediaId(playbackId).setUri(uri.build())
    }
}
