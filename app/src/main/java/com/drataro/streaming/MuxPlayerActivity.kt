/*
 * Hosts a full-screen Media3 video player in its own activity and draws Compose controls over it.
 * A caller turns a PlaybackRequest into JSON and puts it in the "request" extra through
 * openPlayback. The activity decodes that extra, builds one PlaybackController and passes it to
 * NativePlayer. NativePlayer reads and writes the controller's observable fields (controls,
 * settings, episodes, buffering, error, position, duration) to choose which overlays appear.
 * Effect loops in NativePlayer call tick every 250 ms, save every 10 seconds, hide idle controls
 * after 3 seconds and turn a 30 second buffering stall into an error. SettingsPanel and
 * EpisodePanel are driven by the controller's settings string and episodes flag, and the activity
 * closes the controller in onDestroy.
 */
package com.drataro.streaming

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.darkColorScheme
import kotlinx.serialization.encodeToString
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Plays items from index on, in MuxPlayerActivity. */
fun Context.openPlayback(items: List<PlaybackItem>, index: Int = 0) {
    // The item list and the start index travel together as one JSON string under the "request"
    // key, which onCreate reads back with the same drataroJson instance.
    startActivity(
        Intent(this, MuxPlayerActivity::class.java)
            .putExtra("request", drataroJson.encodeToString(PlaybackRequest(items, index))),
    )
}

/**
 * Owns one PlaybackController for its lifetime, created in onCreate and closed in onDestroy. It
 * shares that controller with the Compose tree, together with the picture-in-picture flag, finish
 * as the back action and a callback that enters picture-in-picture.
 */
class MuxPlayerActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent runs, so the composables and onDestroy can use it
     * without a null check.
     */
    private lateinit var controller: PlaybackController
    /**
     * Backed by Compose state, so NativePlayer recomposes and drops its overlays whenever the
     * system moves the activity in or out of picture-in-picture.
     */
    private var inPip by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DrataroRepository.initialize(this)
        // A missing extra falls back to a JSON object with an empty item list, so decoding gets
        // text instead of null; under kotlinx.serialization rules any other PlaybackRequest field
        // must then have a default, or decodeFromString throws.
        val request = drataroJson.decodeFromString<PlaybackRequest>(intent.getStringExtra("request") ?: """{"items":[]}""")
        controller = PlaybackController(this, request)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = blue)) {
                // Passing ::finish as onBack means every back path that reaches onBack ends the
                // activity; the trailing lambda is the picture-in-picture action used by the
                // settings panel.
                NativePlayer(controller, inPip, ::finish) {
                    // Asks for a fixed 16:9 window whatever the video's own shape is; inside it
                    // the PlayerView fits the picture because its resizeMode is FIT.
                    enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
                }
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors the system flag into observable state, so the overlays hide in the small window
        // and come back when it closes.
        inPip = isInPictureInPictureMode
    }

    override fun onDestroy() {
        // Ties the controller's lifetime to this activity instance; a recreated activity builds a
        // fresh controller in onCreate.
        controller.close()
        super.onDestroy()
    }
}

/**
 * Formats milliseconds as m:ss, switching to h:mm:ss from one hour up; minutes are not padded
 * below an hour. Example: 3,725,000 ms gives 3725 s and 62 min, so the result is 1:02:05; 65,000
 * ms gives 1:05.
 */
internal fun clock(milliseconds: Long): String {
    // Integer division drops partial seconds, so 1,999 ms shows as 0:01, and the clamp turns any
    // negative input into 0:00.
    val seconds = (milliseconds / 1000).coerceAtLeast(0)
    val minutes = seconds / 60
    return if (minutes >= 60) "${minutes / 60}:${(minutes % 60).toString().padStart(2, '0')}:${(seconds % 60).toString().padStart(2, '0')}"
    else "$minutes:${(seconds % 60).toString().padStart(2, '0')}"
}

/**
 * Draws the video and every overlay from the controller's state and runs the timers that change
 * that state. Taps, back presses and buttons all work through the same controller fields, so one
 * set of flags decides which panel is open and whether the controls show.
 */
@Composable
private fun NativePlayer(
    controller: PlaybackController,
    inPip: Boolean,
    onBack: () -> Unit,
    onPip: () -> Unit,
) {
    // While the seek bar is dragged, the slider and the time label show draftPosition instead of
    // the controller's position; the seek itself happens only when the drag ends.
    var dragging by remember { mutableStateOf(false) }
    var draftPosition by remember { mutableFloatStateOf(0f) }
    val item = controller.item
    // Back closes the innermost layer first: the episode list, then the settings panel. Only when
    // both are closed does it call onBack, which finishes the activity.
    BackHandler {
        when {
            controller.episodes -> controller.episodes = false
            controller.settings != null -> controller.settings = null
            else -> onBack()
        }
    }
    // Keyed only on the controller, so this 250 ms tick loop keeps running across item changes and
    // stops only when the composable leaves the composition.
    LaunchedEffect(controller) {
        while (isActive) {
            controller.tick()
            delay(250L)
        }
    }
    // Keyed on index as well, so loading another item cancels the loop and the 10 second save
    // interval starts again from zero instead of firing soon after the switch.
    LaunchedEffect(controller, controller.index) {
        while (isActive) {
            delay(10_000L)
            controller.save()
        }
    }
    // Buffering watchdog. Whenever buffering turns true, or the item or external audio changes, it
    // waits 30 s; if buffering is still true it pauses, clears the flag and sets the error text,
    // which swaps the controls for the error view. A change of any key cancels the pending wait,
    // so a stall that ends early never raises the error.
    LaunchedEffect(controller.index, controller.external, controller.buffering) {
        if (controller.buffering) {
            delay(30_000L)
            if (controller.buffering) {
                controller.player.pause()
                controller.buffering = false
                controller.error = "Não foi possível carregar o vídeo. Tente novamente."
            }
        }
    }
    // Every key change restarts a 3 second countdown. Because controller.interaction is one of the
    // keys, any change to it restarts the countdown too.
    LaunchedEffect(
        controller.interaction,
        controller.playing,
        controller.settings,
        controller.episodes,
        controller.volumeVisible,
        dragging,
    ) {
        // Controls hide only during playback with no settings page, episode list, volume slider or
        // drag open; in any of those states they stay up.
        if (controller.playing &&
            controller.settings == null &&
            !controller.episodes &&
            !controller.volumeVisible &&
            !dragging) {
            delay(3_000L)
            controller.controls = false
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(controller) {
                // A tap during unobstructed playback while the controls show hides them at once;
                // any other tap goes through interact(), the same call the buttons make.
                detectTapGestures(
                    onTap = {
                        if (controller.controls &&
                            controller.playing &&
                            controller.settings == null &&
                            !controller.episodes) {
                            controller.controls = false
                        } else controller.interact()
                    },
                )
            },
    ) {
        // The factory runs once, binding the PlayerView to the controller's player; onRelease
        // unbinds it so the view does not hold the player after it leaves the composition.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                PlayerView(context).apply {
                    player = controller.player
                    // The built-in controls and buffering spinner are off because this composable
                    // draws its own controls and its own CircularProgressIndicator below.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    // Keeps the last video frame on screen when the player is reset instead of
                    // clearing to black.
                    setKeepContentOnPlayerReset(true)
                }
            },
            onRelease = { it.player = null },
        )
        // The dark top and bottom gradient shows under exactly the same conditions as the
        // controls, so the text and icons stay readable over bright frames.
        if (!inPip && controller.controls && controller.error == null) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(.65f), Color.Transparent, Color.Black.copy(.8f)))),
            )
        }
        // Controls are hidden in picture-in-picture and whenever an error is shown; the error
        // state draws its own back button.
        if (!inPip && controller.controls && controller.error == null) {
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Voltar", tint = Color.White) }
                Text(
                    item?.label.orEmpty(),
                    Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // A 48 dp spacer mirrors the back button's width, so the weighted title is centred
                // on the screen rather than in the space left of the button.
                Spacer(Modifier.width(48.dp))
            }
            Row(
                Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(34.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and label say 10 seconds, but the step taken is whatever seek-back
                // increment the player was built with.
                IconButton(
                    onClick = { controller.player.seekBack(); controller.interact() },
                    modifier = Modifier.size(54.dp),
                ) { Icon(Icons.Default.Replay10, "Voltar 10 segundos", tint = Color.White, modifier = Modifier.size(44.dp)) }
                // Toggles on playWhenReady rather than on controller.playing. A press while
                // buffering, when playback is wanted but not yet running, therefore pauses instead
                // of calling play again; the icon itself follows controller.playing.
                IconButton(
                    onClick = {
                        if (controller.player.playWhenReady) controller.player.pause()
                        else controller.player.play()
                        controller.interact()
                    },
                    modifier = Modifier.size(66.dp),
                ) {
                    Icon(
                        if (controller.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                        if (controller.playing) "Pausar" else "Reproduzir",
                        tint = Color.White,
                        modifier = Modifier.size(52.dp),
                    )
                }
                IconButton(
                    onClick = { controller.player.seekForward(); controller.interact() },
                    modifier = Modifier.size(54.dp),
                ) { Icon(Icons.Default.Forward10, "Avançar 10 segundos", tint = Color.White, modifier = Modifier.size(44.dp)) }
            }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = 8.dp),
            ) {
                // The upper bound is at least 1, so the range is never empty while the duration is
                // 0; the slider is also disabled then. Example: duration 0 gives the range 0..1
                // with the position clamped into it.
                val maximum = controller.duration.toFloat().coerceAtLeast(1f)
                val sliderValue = if (dragging) draftPosition
                else controller.position.toFloat().coerceIn(0f, maximum)
                // onValueChange only updates the draft and marks dragging. The single seekTo runs
                // in onValueChangeFinished, so a drag sends one seek to the player instead of one
                // per movement.
                Slider(
                    value = sliderValue,
                    onValueChange = {
                        dragging = true
                        draftPosition = it
                        controller.interact()
                    },
                    onValueChangeFinished = {
                        controller.player.seekTo(draftPosition.toLong())
                        dragging = false
                        controller.interact()
                    },
                    valueRange = 0f..maximum,
                    enabled = controller.duration > 0L,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = blue,
                        activeTrackColor = blue,
                        inactiveTrackColor = Color.White.copy(.35f),
                    ),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the same draft value as the slider, so the time label follows the thumb
                    // while dragging, e.g. a draft of 95,000 reads 1:35.
                    val shownPosition = if (dragging) draftPosition.toLong() else controller.position
                    Text(
                        "${clock(shownPosition)} / ${clock(controller.duration)}",
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.weight(1f))
                    // The episode button appears only when the current item is an episode. Opening
                    // the list also closes settings, so the two panels are never opened together
                    // from here.
                    if (item?.episode == true) {
                        IconButton(onClick = {
                            controller.episodes = !controller.episodes
                            controller.settings = null
                            controller.interact()
                        }) { Icon(Icons.AutoMirrored.Filled.List, "Episódios", tint = Color.White) }
                    }
                    // Toggles settings between the "home" page and closed, and always closes the
                    // episode list.
                    IconButton(onClick = {
                        controller.settings = if (controller.settings == null) "home" else null
                        controller.episodes = false
                        controller.interact()
                    }) { Icon(Icons.Default.Settings, "Configurações", tint = Color.White) }
                    IconButton(onClick = {
                        controller.volumeVisible = !controller.volumeVisible
                        controller.interact()
                    }) {
                        Icon(
                            Icons.AutoMirrored.Filled.VolumeUp,
                            "Volume",
                            tint = Color.White,
                        )
                    }
                    // The slider uses its default 0..1 range, which matches the range of Media3's
                    // Player.volume. Each change is written both to controller.volume, which the
                    // slider shows, and to the player.
                    if (controller.volumeVisible) {
                        Slider(
                            value = controller.volume,
                            onValueChange = {
                                controller.volume = it
                                controller.player.volume = it
                                controller.interact()
                            },
                            modifier = Modifier.width(100.dp),
                            colors = SliderDefaults.colors(thumbColor = blue, activeTrackColor = blue),
                        )
                    }
                }
            }
        }
        // With an error shown the top bar is gone, so this standalone back button is the only back
        // action at the top of the screen.
        if (!inPip && controller.error != null) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp),
            ) { Icon(Icons.Default.ArrowBack, "Voltar", tint = Color.White) }
        }
        // The spinner stands in for PlayerView's own buffering indicator, which is disabled above,
        // and gives way to the error view.
        if (controller.buffering && controller.error == null && !inPip) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(40.dp),
                color = blue,
            )
        }
        // The error view is shown even in picture-in-picture. Retry calls controller.retry, and
        // the "Áudio original" button appears only while an external audio track is selected,
        // calling selectAudio(null).
        controller.error?.let { message ->
            Column(
                Modifier
                    .align(Alignment.Center)
                    .padding(30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    message,
                    color = Color.White,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    OutlinedButton(onClick = onBack) { Text("Voltar") }
                    Button(onClick = controller::retry) { Text("Tentar novamente") }
                    if (controller.external != null) OutlinedButton(onClick = { controller.selectAudio(null) }) { Text("Áudio original") }
                }
            }
        }
        if (!inPip && controller.error == null) {
            // "Pular abertura" is offered only for episode items whose options carry an intro that
            // reports itself visible at the current position and duration.
            val showSkipIntro = item?.episode == true &&
                controller.options.intro?.visible(
                    controller.position,
                    controller.duration,
                ) == true
            // Next is offered in the last 20 seconds when a following item exists. Example:
            // duration 1,500,000 and position 1,485,000 leave 15,000 ms, inside 1..20,000, so the
            // button shows; at 0 ms left it does not.
            val hasUpcoming = controller.duration > 0L &&
                controller.duration - controller.position in 1L..20_000L &&
                controller.hasNext()
            // Skip seeks to the intro's end converted to milliseconds, e.g. 85 s becomes
            // seekTo(85,000); next loads index + 1, which showNext has already gated through
            // hasNext.
            PlayerActionDock(
                large = controller.controls,
                showSkip = showSkipIntro,
                showNext = hasUpcoming,
                skip = {
                    controller.options.intro?.let { controller.player.seekTo((it.endSeconds * 1000).toLong()) }
                    controller.interact()
                },
                next = { controller.load(controller.index + 1) },
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
        // The settings panel sits above the bottom bar (95 dp up) and is hidden in
        // picture-in-picture.
        if (!inPip && controller.settings != null) {
            SettingsPanel(
                controller = controller,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 24.dp, bottom = 95.dp),
                onPip = onPip,
            )
        }
        if (!inPip && controller.episodes) {
            EpisodePanel(
                controller = controller,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 24.dp),
            )
        }
    }
}

/**
 * Draws the skip-intro and next-episode buttons in one row, each tagged for UI tests. When the
 * full controls are up (large) it sits 112 dp from the bottom to clear the seek bar; otherwise it
 * sits 30 dp from the bottom.
 */
@Composable
fun PlayerActionDock(
    large: Boolean,
    showSkip: Boolean,
    showNext: Boolean,
    skip: () -> Unit,
    next: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With neither button wanted nothing is drawn at all, not even the tagged row, so tests can
    // check the dock's absence by tag.
    if (!showSkip && !showNext) return
    Row(
        modifier
            .padding(end = 24.dp, bottom = if (large) 112.dp else 30.dp)
            .testTag("player-action-dock"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showSkip) {
            Button(
                onClick = skip,
                modifier = Modifier
                    .testTag("player-skip-intro"),
                shape = RoundedCornerShape(14.dp),
            ) {
                Icon(Icons.Default.SkipNext, null)
                Spacer(
                    Modifier
                        .width(6.dp)
                        .testTag("player-skip-intro-label"),
                )
                Text("Pular abertura")
            }
        }
        if (showNext) {
            Button(
                onClick = next,
                modifier = Modifier
                    .testTag("player-next-episode"),
                shape = RoundedCornerShape(14.dp),
            ) { Text("PRÓXIMO EPISÓDIO ⏭") }
        }
    }
}

/**
 * Works as a page switch keyed on controller.settings: "home" lists entries that each set the
 * string to a subpage. Picking a value on a subpage applies it to the player or controller and
 * sets settings to null, which closes the panel.
 */
@Composable
private fun SettingsPanel(
    controller: PlaybackController,
    modifier: Modifier,
    onPip: () -> Unit,
) {
    // The height is capped at 65% of the screen and the column scrolls, so long track lists stay
    // reachable on short landscape screens.
    Surface(
        modifier
            .widthIn(max = 290.dp)
            .heightIn(max = (LocalConfiguration.current.screenHeightDp * .65f).dp),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xEE10153C),
        contentColor = Color.White,
        border = BorderStroke(1.dp, blue.copy(.45f)),
    ) {
        // Moves to a subpage and calls interact(), so the countdown restarts while the user
        // navigates.
        fun select(value: String) {
            controller.settings = value
            controller.interact()
        }
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow appears only on subpages and always returns to "home".
                if (controller.settings != "home") IconButton(onClick = { controller.settings = "home" }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar")
                }
                // Any page string not listed here gets the "Velocidade" title.
                Text(
                    when (controller.settings) {
                        "home" -> "Configurações"
                        "speed" -> "Velocidade"
                        "quality" -> "Qualidade"
                        "audio" -> "Áudio"
                        "captions" -> "Legendas"
                        else -> "Velocidade"
                    },
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = { controller.settings = null }) { Icon(Icons.Default.Close, "Fechar") }
            }
            when (controller.settings) {
                "home" -> {
                    // A qualityHeight of 0 means automatic selection; any other value is shown as
                    // a height, e.g. 720 reads "720p".
                    SettingRow("Qualidade", if (controller.qualityHeight == 0) "Automático" else "${controller.qualityHeight}p") { select("quality") }
                    // Shows the raw float speed, so normal speed reads "1.0x".
                    SettingRow("Velocidade", "${controller.player.playbackParameters.speed}x") { select("speed") }
                    // The captions and audio entries appear only when the controller's
                    // hasSubtitleMenu and hasAudioMenu report a menu; the audio entry shows the
                    // external track's name, or nothing when none is selected.
                    if (controller.hasSubtitleMenu()) {
                        SettingRow("Legendas", if (controller.captions) "Ativadas" else "Desativadas") { select("captions") }
                    }
                    if (controller.hasAudioMenu()) SettingRow("Áudio", controller.external?.name.orEmpty()) { select("audio") }
                    // Closes the panel before asking for picture-in-picture, so it is not open
                    // when the window returns to full size.
                    SettingRow("Picture-in-Picture") { controller.settings = null; onPip() }
                }
                "speed" -> listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
                    val selected = controller.player.playbackParameters.speed == speed
                    // Speed 1 is labelled "Normal (1x)" and the others use float text, e.g. 2f
                    // gives "2.0x". The check mark needs exact float equality, so a speed outside
                    // this list marks no row.
                    SettingRow(if (speed == 1f) "Normal (1x)" else "${speed}x", if (selected) "✓" else "") {
                        controller.player.setPlaybackSpeed(speed)
                        controller.settings = null
                        controller.interact()
                    }
                }
                "quality" -> {
                    // Choosing automatic passes 0 to selectQuality, matching the 0 that marks
                    // "Automático" on the home page.
                    SettingRow("Automático", if (controller.qualityHeight == 0) "✓" else "") {
                        controller.selectQuality(0)
                        controller.settings = null
                    }
                    // Collects the height of each supported track in every video group, duplicates
                    // included; offeredQualityHeights decides which of them are listed.
                    val heights = controller.tracks.groups
                        .filter { it.type == C.TRACK_TYPE_VIDEO }
                        .flatMap { group ->
                            (0 until group.length)
                                .filter { group.isTrackSupported(it) }
                                .map { group.getTrackFormat(it).height }
                        }
                    // 2160 is labelled "4K (2160p)"; each other height is shown as plain "Np".
                    offeredQualityHeights(heights).forEach { height ->
                        SettingRow(
                            if (height == 2160) "4K (2160p)" else "${height}p",
                            if (controller.qualityHeight == height) "✓" else "",
                        ) {
                            controller.selectQuality(height)
                            controller.settings = null
                        }
                    }
                }
                "audio" -> {
                    // With one native audio track or none, a single original-audio row is shown.
                    // Otherwise the first native choice gets the original label and the rest go
                    // through nativeAudioLabel with their language and a numbered fallback, e.g.
                    // the third choice passes "Áudio 3".
                    val nativeAudio = controller.nativeAudioChoices()
                    val original = controller.item?.video?.originalAudioName
                    val originalLabel = originalAudioLabel(original)
                    if (nativeAudio.size <= 1) {
                        SettingRow(originalLabel, if (controller.external == null) "✓" else "") {
                            controller.selectAudio(null)
                            controller.settings = null
                        }
                    } else nativeAudio.forEachIndexed { index, (group, track) ->
                        val label = if (index == 0) originalLabel else nativeAudioLabel(
                            group.getTrackFormat(track).language.orEmpty(),
                            "Áudio ${index + 1}",
                        )
                        // A native row is checked only while no external track is active and
                        // Media3 reports that track as selected.
                        val selected = controller.external == null && group.isTrackSelected(track)
                        SettingRow(
                            label,
                            if (selected) "✓" else "",
                        ) {
                            controller.selectNativeAudio(group, track)
                            controller.settings = null
                        }
                    }
                    // External tracks with a blank URL are left out; the check mark follows an id
                    // match with the active external track.
                    controller.externalTracks().filter { it.url.isNotBlank() }.forEach { track ->
                        SettingRow(track.name, if (track.id == controller.external?.id) "✓" else "") {
                            controller.selectAudio(track)
                            controller.settings = null
                        }
                    }
                }
                "captions" -> {
                    // Switching captions off disables the whole text track type in the player's
                    // selection parameters rather than clearing a single override.
                    SettingRow("Desativadas", if (!controller.captions) "✓" else "") {
                        controller.captions = false
                        controller.player.trackSelectionParameters = controller.player.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()
                        controller.settings = null
                    }
                    // Lists each supported track of every text group, labelled by its label, else
                    // its language, else "Legenda".
                    controller.tracks.groups
                        .filter { it.type == C.TRACK_TYPE_TEXT }
                        .forEach { group ->
                            (0 until group.length).filter { group.isTrackSupported(it) }.forEach { index ->
                                val format = group.getTrackFormat(index)
                                SettingRow(format.label ?: format.language ?: "Legenda") {
                                    controller.captions = true
                                    // Re-enables text and pins this one track. In Media3,
                                    // setOverrideForType replaces any earlier override for the
                                    // text type, so only the newest choice stays in force.
                                    controller.player.trackSelectionParameters = controller.player.trackSelectionParameters
                                        .buildUpon()
                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(index)))
                                        .build()
                                    controller.settings = null
                                }
                            }
                        }
                }
            }
        }
    }
}

/**
 * The whole row is clickable. A blank value draws no right-hand text, which is how unchecked
 * options show nothing.
 */
@Composable
private fun SettingRow(title: String, value: String = "", onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        if (value.isNotBlank()) Text(value, color = blue, fontSize = 12.sp)
    }
}

/**
 * Lists the request's items for one season and loads a tapped item by its position in the request.
 * Seasons are gathered from episode items only, in order of first appearance, because distinct
 * keeps the first occurrence.
 */
@Composable
private fun EpisodePanel(controller: PlaybackController, modifier: Modifier) {
    val request = controller.request
    val seasons = request.items.filter { it.episode }.map { it.season }.distinct()
    // Remembered per controller.index, so loading another item resets the picker to that item's
    // season, or to 1 when there is no current item.
    var season by remember(controller.index) { mutableIntStateOf(controller.item?.season ?: 1) }
    var expanded by remember { mutableStateOf(false) }
    Surface(
        modifier
            .widthIn(max = 355.dp)
            .heightIn(max = (LocalConfiguration.current.screenHeightDp * .7f).dp),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xEE10153C),
        contentColor = Color.White,
        border = BorderStroke(1.dp, blue.copy(.45f)),
    ) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Episódios", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = { controller.episodes = false }) { Icon(Icons.Default.Close, "Fechar") }
            }
            // The season picker appears only when episodes span more than one season; with a
            // single season the list simply shows it.
            if (seasons.size > 1) {
                Box(Modifier.padding(horizontal = 12.dp)) {
                    TextButton(onClick = { expanded = true }) { Text("Temporada $season") }
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        seasons.forEach { value ->
                            DropdownMenuItem(
                                text = { Text("Temporada $value") },
                                onClick = { season = value; expanded = false },
                            )
                        }
                    }
                }
            }
            // Filters all items by season, not only episodes, and keeps each item's request index,
            // so a tap loads the right position and the highlight compares against
            // controller.index.
            val currentSeason = request.items.withIndex().filter { it.value.season == season }
            LazyColumn(Modifier.weight(1f)) {
                items(currentSeason) { ordered ->
                    val selected = ordered.index == controller.index
                    val episode = ordered.value
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { controller.load(ordered.index) }
                            .background(if (selected) blue.copy(.22f) else Color.Transparent)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            episode.number.toString(),
                            Modifier.width(28.dp),
                            color = if (selected) blue else CineastePalette.TextMuted,
                        )
                        Column(Modifier.weight(1f)) {
                            Text(episode.label, maxLines = 2)
                            // The runtime line appears only for a positive duration and receives
                            // whole minutes, e.g. 2,700 s passes 45 to formatRuntime.
                            if (episode.durationSeconds > 0) Text(
                                formatRuntime(episode.durationSeconds / 60),
                                color = CineastePalette.TextMuted,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
