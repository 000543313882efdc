/*
 * Plays a list of PlaybackItems through a Mux player built on ExoPlayer, and exposes Compose state
 * that the UI reads and writes. load resets the per-item state, picks a preferred external audio
 * track, prepares playback at the saved position and starts refreshOptions, which fetches player
 * options on the main dispatcher and prepares again only when the subtitles or the external track
 * change. Player.Listener callbacks push tracks, play and buffering state back, and
 * onTracksChanged reapplies the quality and audio overrides through applyTracks. The restoring
 * flag blocks progress saves and engagement sampling from each prepare until the first READY
 * state. close saves progress, cancels pending work and releases the player.
 */
package com.drataro.streaming

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.mux.player.MuxPlayer
import com.mux.player.media.MediaItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Registers itself as the player's listener in init and unregisters in close.
 */
internal class PlaybackController(context: Context, val request: PlaybackRequest) : Player.Listener {
    /**
     * prepare assigns its externalAudio before every setMediaItem call, so each prepared item uses
     * the external track current at that moment.
     */
    private val mediaSources = DrataroMediaSources(context)
    val player = MuxPlayer.Builder(context)
        .applyExoConfig {
            setMediaSourceFactory(mediaSources)
            setHandleAudioBecomingNoisy(true)
            setSeekBackIncrementMs(10_000)
            setSeekForwardIncrementMs(10_000)
            // The second argument asks the player to handle audio focus itself.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
        }
        .build()

    /**
     * Stays -1 only until init's load runs; item is null for any index outside request.items.
     */
    var index by mutableIntStateOf(-1)
    var position by mutableLongStateOf(0)
    var duration by mutableLongStateOf(0)
    var playing by mutableStateOf(false)
    var buffering by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var tracks by mutableStateOf(Tracks.EMPTY)
    var external by mutableStateOf<AudioTrack?>(null)
    var options by mutableStateOf(PlaybackOptions())
    /**
     * Stays false until refreshOptions stores fetched options for the current item, so
     * externalTracks falls back to the video's own list.
     */
    private var optionsAvailable = false
    /**
     * Language that applyTracks pins among the native audio groups when no external track is
     * selected; null or blank leaves the choice to the player.
     */
    private var nativeAudioLanguage: String? = null
    /**
     * 0 means automatic quality; any other value must equal a video format height for applyTracks
     * to pin it.
     */
    var qualityHeight by mutableIntStateOf(0)
    var captions by mutableStateOf(false)
    var controls by mutableStateOf(true)
    var interaction by mutableLongStateOf(System.currentTimeMillis())
    /**
     * Holds the open menu name; refreshOptions changes "audio" or "captions" to "home" when that
     * menu has nothing to show.
     */
    var settings by mutableStateOf<String?>(null)
    var episodes by mutableStateOf(false)
    var volumeVisible by mutableStateOf(false)
    var volume by mutableFloatStateOf(1f)

    private var engagement: PlaybackEngagement? = null
    private var optionsJob: Job? = null
    /**
     * True from each prepare until STATE_READY.
     */
    private var restoring = false
    /**
     * SupervisorJob keeps the scope alive after a failed child, and Main.immediate keeps the
     * Compose state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        player.addListener(this)
        // Captions start disabled; prepare enables text tracks again only when captions is true.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        // Clamps the start index, e.g. 5 with 3 items gives 2; with no items the range is 0..0,
        // item is null and load returns after its resets.
        load(request.index.coerceIn(0, (request.items.size - 1).coerceAtLeast(0)))
    }

    val item: PlaybackItem? get() = request.items.getOrNull(index)

    /**
     * Prefers the fetched option list once it exists, otherwise uses the tracks bundled with the
     * video.
     */
    fun externalTracks(): List<AudioTrack> =
        if (optionsAvailable) options.externalAudioTracks else item?.video?.externalAudioTracks.orEmpty()

    fun interact() {
        controls = true
        interaction = System.currentTimeMillis()
    }

    /**
     * Saves and finishes engagement before index changes, so both apply to the outgoing item.
     */
    fun load(next: Int) {
        save()
        engagement?.finish()
        index = next
        settings = null
        episodes = false
        // Cancelling lets refreshOptions start a fresh fetch, because refreshOptions refuses to
        // run while a job is active.
        optionsJob?.cancel()
        options = PlaybackOptions()
        optionsAvailable = false
        val current = item ?: return
        engagement = PlaybackEngagement(current.videoKey())
        val preferred = DrataroRepository.preferredAudio()
        // A blank preference becomes null, so applyTracks pins no native language.
        nativeAudioLanguage = preferred.ifBlank { null }
        // An external track is chosen only for a non-blank preference that matches its language
        // code, or its name when the code is blank, after audioLanguage.
        external = current.video.externalAudioTracks.firstOrNull {
            it.url.isNotBlank() && audioLanguage(it.languageCode.ifBlank { it.name }) == preferred && preferred.isNotBlank()
        }
        qualityHeight = 0
        captions = false
        val progress = DrataroRepository.progressFor(current)
        // Saved progress wins over the video's start offset; seconds become milliseconds, e.g. 90
        // gives 90000.
        prepare(((progress?.positionSeconds ?: current.video.startSeconds) * 1000).toLong(), true)
        refreshOptions()
    }

    fun refreshOptions() {
        // Allows one fetch at a time.
        if (optionsJob?.isActive == true) return
        val current = item ?: return
        // The captured index and item id let a result that arrives after the user switched items
        // be dropped.
        val expectedIndex = index
        optionsJob = scope.launch {
            // A failed fetch is ignored; options stay at their defaults and optionsAvailable stays
            // false.
            val loaded = runCatching { DrataroRepository.playerOptions(current) }.getOrNull() ?: return@launch
            if (index != expectedIndex || item?.id != current.id) return@launch
            // Compared before options is replaced, because the subtitle list is built into the
            // MediaItem.
            val captionsChanged = options.subtitleTracks != loaded.subtitleTracks
            options = loaded
            optionsAvailable = true
            var externalChanged = false
            // Drops the current external track when the fetched list no longer contains its id.
            if (external != null && loaded.externalAudioTracks.none { it.id == external?.id }) {
                external = null
                nativeAudioLanguage = null
                externalChanged = true
            }
            // Re-prepares at the current position with the same play state, only when the
            // MediaItem itself must change.
            if (captionsChanged || externalChanged) prepare(player.currentPosition, player.playWhenReady)
            if (settings == "audio" && !hasAudioMenu()) settings = "home"
            if (settings == "captions" && !hasSubtitleMenu()) settings = "home"
        }
    }

    private fun prepare(start: Long, play: Boolean) {
        val current = item ?: return
        val playbackId = current.video.playbackId()
        // Without a playback id nothing can be played, so the error is shown and the player is
        // stopped.
        if (playbackId == null) {
            error = "Este vídeo não está disponível no player Mux. Abra o conteúdo pela página da Lumora."
            buffering = false
            player.stop()
            return
        }
        error = null
        buffering = true
        restoring = true
        mediaSources.externalAudio = external
        val mediaItem = MediaItems.builderFromMuxPlaybackId(
            playbackId = playbackId,
            playbackToken = current.video.playbackToken,
            drmToken = current.video.drmToken,
        )
            .setSubtitleConfigurations(
                options.subtitleTracks
                    .filter { it.url.isNotBlank() }
                    .map {
                        // Tracks with blank URLs are skipped; the others are passed through
                        // DrataroRepository.absolute and loaded as WebVTT.
                        MediaItem.SubtitleConfiguration.Builder(Uri.parse(DrataroRepository.absolute(it.url)))
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage(it.languageCode)
                            .setLabel(it.name)
                            .setId(it.id)
                            .build()
                    },
            )
            .setMediaMetadata(MediaMetadata.Builder().setTitle(current.label).build())
            .build()
        // Clears the video and audio overrides left from the previous media; onTracksChanged
        // reapplies them through applyTracks once the new tracks arrive.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captions)
            .build()
        // A negative start is clamped to 0.
        player.setMediaItem(mediaItem, start.coerceAtLeast(0))
        player.prepare()
        player.playWhenReady = play
        interact()
    }

    /**
     * Uses the position last stored by tick.
     */
    fun retry() = prepare(position, true)

    fun selectAudio(track: AudioTrack?) {
        val resume = player.currentPosition
        val play = player.playWhenReady
        external = track
        // Stores the external track's language code or name, or the video's original audio name
        // when returning to native audio.
        val preference = track?.languageCode?.ifBlank { track.name } ?: item?.video?.originalAudioName.orEmpty()
        DrataroRepository.preferAudio(preference)
        // Set only when track is null, so an external selection clears the native-language pin.
        nativeAudioLanguage = preference.takeIf { track == null }?.let { audioLanguage(it) }
        prepare(resume, play)
    }

    fun selectNativeAudio(group: Tracks.Group, track: Int) {
        val format = group.getTrackFormat(track)
        val language = format.language.orEmpty()
        // Leaving an external track needs a new prepare, because the media source was built with
        // that track; otherwise an override switches the audio in place.
        if (external != null) {
            external = null
            nativeAudioLanguage = language
            DrataroRepository.preferAudio(language)
            prepare(player.currentPosition, player.playWhenReady)
        } else {
            nativeAudioLanguage = language
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(track)))
                .build()
            DrataroRepository.preferAudio(language)
        }
    }

    fun selectQuality(height: Int) {
        qualityHeight = height
        applyTracks()
        interact()
    }

    private fun applyTracks() {
        // If no supported track has the requested height, the video override stays cleared and
        // quality remains automatic.
        var parameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        if (qualityHeight > 0) {
            tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.firstNotNullOfOrNull { group ->
                (0 until group.length)
                    .firstOrNull { group.getTrackFormat(it).height == qualityHeight && group.isTrackSupported(it) }
                    ?.let { group to it }
            }?.let { (group, track) ->
                parameters = parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(track)))
            }
        }
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        when {
            // With an external track selected, its audio is the last audio group.
            external != null && audioGroups.size >= 2 -> parameters = parameters
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setOverrideForType(TrackSelectionOverride(audioGroups.last().mediaTrackGroup, listOf(0)))
            // Pins the first track in any audio group whose normalized language equals
            // nativeAudioLanguage; without a match the audio overrides are left as they are.
            external == null && !nativeAudioLanguage.isNullOrBlank() -> audioGroups.firstNotNullOfOrNull { group ->
                (0 until group.length)
                    .firstOrNull { track -> audioLanguage(group.getTrackFormat(track).language.orEmpty()) == nativeAudioLanguage }
                    ?.let { group to it }
            }?.let { (group, track) ->
                parameters = parameters
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(track)))
            }
        }
        val next = parameters.build()
        // Assigns only when something changed, so each onTracksChanged does not re-set identical
        // parameters.
        if (next != player.trackSelectionParameters) player.trackSelectionParameters = next
    }

    override fun onTracksChanged(tracks: Tracks) {
        this.tracks = tracks
        applyTracks()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing = isPlaying
        // Saves progress every time playback stops.
        if (!isPlaying) save()
    }

    override fun onPlaybackStateChanged(state: Int) {
        buffering = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) {
            restoring = false
            error = null
        }
        // Reaching the end saves with completed set.
        if (state == Player.STATE_ENDED) save(completed = true)
    }

    override fun onPlayerError(error: PlaybackException) {
        this.error = "Não foi possível carregar o vídeo. Verifique sua conexão e tente novamente."
        buffering = false
    }

    /**
     * Called repeatedly from outside to copy player values into Compose state; an unset or
     * non-positive duration becomes 0.
     */
    fun tick() {
        position = player.currentPosition.coerceAtLeast(0)
        val reported = player.duration
        duration = reported.takeIf { it > 0 && it != C.TIME_UNSET } ?: 0
        volume = player.volume
        // Engagement counts time only while playing, not restoring, and with a known duration.
        engagement?.sample(position, player.isPlaying && !restoring && duration > 0)
    }

    fun save(completed: Boolean = false) {
        // Skipped while restoring, so nothing is saved between prepare and the first READY state.
        if (!restoring) item?.let { DrataroRepository.saveProgressAsync(it, player.currentPosition, player.duration, completed) }
    }

    /**
     * Saves and finishes engagement before the scope is cancelled and the player released, because
     * both read the player.
     */
    fun close() {
        save()
        engagement?.finish()
        scope.cancel()
        player.removeListener(this)
        player.release()
    }

    /**
     * True only when the current item and the next one are both episodes.
     */
    fun hasNext(): Boolean =
        item?.episode == true && request.items.getOrNull(index + 1)?.episode == true

    fun nativeAudioChoices(): List<Pair<Tracks.Group, Int>> {
        val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // Leaves out the last audio group while an external track is on, matching applyTracks,
        // which treats that group as the external audio.
        val selectable = if (external != null && groups.size > 1) groups.dropLast(1) else groups
        val tracksList = selectable.flatMap { group ->
            (0 until group.length).filter(group::isTrackSupported).map { group to it }
        }
        // distinctNativeAudioIndices returns positions in tracksList, which are mapped back to
        // group and track pairs.
        val keepIndices = distinctNativeAudioIndices(tracksList.map { (group, track) -> group.getTrackFormat(track).language.orEmpty() })
        return keepIndices.map(tracksList::get)
    }

    fun hasAudioMenu(): Boolean = hasAlternativeAudio(
        nativeLanguages = nativeAudioChoices().map { (group, track) -> group.getTrackFormat(track).language.orEmpty() },
        external = externalTracks(),
    )

    /**
     * A subtitle menu exists when fetched subtitles exist or the player reports any supported text
     * track.
     */
    fun hasSubtitleMenu(): Boolean {
        if (options.subtitleTracks.isNotEmpty()) return true
        return tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_TEXT && (0 until group.length).any(group::isTrackSupported)
        }
    }
}
