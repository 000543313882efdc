// Stand-in for the Mux Player SDK's MuxPlayer (no registry here serves that SDK; see README).
// It hands every call on to media3's ExoPlayer. Decoding is the device's part, so the player
// carries only metadata and text renderers: streams load, seek and advance their clock without
// decoding audio or video.
package com.mux.player

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.metadata.MetadataRenderer
import androidx.media3.exoplayer.text.TextRenderer

class MuxPlayer private constructor(private val exo: ExoPlayer) : Player by exo {
    class Builder(context: Context) {
        private val exo = ExoPlayer.Builder(context, RenderersFactory { handler, _, _, text, metadata ->
            arrayOf(MetadataRenderer(metadata, handler.looper), TextRenderer(text, handler.looper))
        })

        fun applyExoConfig(block: ExoPlayer.Builder.() -> Unit) = apply { exo.block() }
        fun build() = MuxPlayer(exo.build())
    }
}
