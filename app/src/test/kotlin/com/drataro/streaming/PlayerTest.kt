/*
 * Robolectric end-to-end tests of MuxPlayerActivity. The launcher and details screens build the
 * playback intent, the player is launched from it, and the tests drive its controls, settings,
 * episode panel, saved progress, engagement beats and error retry. The player's timers run on the
 * main looper while compose keeps its own test clock, so advance steps both together in 100 ms
 * slices, and until polls a matcher by advancing. State behind the screen is checked through the
 * activity's private controller field, read by reflection, and through DrataroRepository and
 * StubServer.
 */
package com.drataro.streaming

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.test.core.app.ActivityScenario
import com.drataro.stubs.server.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule(order = 0) val stubs = StubsRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** Opens [title] from the launcher and presses [button] on its details; returns the player. */
    private fun play(
        row: String,
        title: String,
        vararg presses: String = arrayOf("Assistir agora"),
        before: () -> Unit = {},
    ): ActivityScenario<MuxPlayerActivity> {
        // The launcher only has to produce the intent. Each press waits for a substring match
        // before clicking, and the start recorded after the last press is the one replayed.
        val launcher = ActivityScenario.launch(MainActivity::class.java)
        rule.openCover(row, title)
        presses.forEach { press ->
            rule.waitFor(hasText(press, substring = true))
            rule.onNode(hasText(press, substring = true)).performClick()
        }
        var intent: Intent? = null
        launcher.onActivity { intent = shadowOf(it).nextStartedActivity }
        // The launcher closes before the player launches. before runs in between, which lets a
        // test stop the stub server so the player's first load fails.
        launcher.close()
        before()
        return ActivityScenario.launch(intent!!)
    }

    /** Lets Robolectric's clock run, as a device's would. */
    private fun advance(ms: Long) {
        // ms is cut to whole 100 ms slices, so 150 advances only 100. Each slice idles the main
        // looper and moves the compose clock by the same amount.
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(2)
        }
        rule.waitForIdle()
    }

    private fun until(matcher: androidx.compose.ui.test.SemanticsMatcher, ms: Long = 30_000) {
        var waited = 0L
        // Polls in 100 ms steps and fails with the matcher's description once ms of advanced time
        // pass without a match; the default allows 30 s.
        while (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            check(waited < ms) { "not shown: ${matcher.description}" }
            advance(100)
            waited += 100
        }
    }

    private fun time(text: String) = hasText(text, substring = true)
    private fun tap(label: String) = rule.onNodeWithContentDescription(label).performClick()
    private fun pause() {
        // Waits for the Pausar control to exist before tapping it.
        until(hasContentDescription("Pausar"))
        tap("Pausar")
    }
    /**
     * Taps the root; the resume test calls it before pause() so the Pausar control can be found
     * after a long stretch of playback.
     */
    private fun controls() = rule.onRoot().performTouchInput { click() }
    private fun setting(row: String) = rule.onNode(hasText(row) and hasClickAction()).performClick()
    private fun ActivityScenario<MuxPlayerActivity>.controller(): PlaybackController {
        var controller: PlaybackController? = null
        // Reads the activity's private controller field by reflection on the activity thread. The
        // !! fails the test if no controller was captured.
        onActivity { controller = MuxPlayerActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(it) as PlaybackController }
        return controller!!
    }

    @Test fun playsMoviesEpisodesAndTrailersWithTheirControls() {
        val movie = play("Filmes", "Noite em Lisboa")
        rule.waitFor(hasText("Noite em Lisboa"))
        // Duration text is matched by substring, because the label shows position / duration.
        until(time("/ 5:00"))
        pause()
        rule.waitFor(hasContentDescription("Reproduzir"))
        // While paused, skipping forward and back moves the position by 10 s and leaves playback
        // paused.
        tap("Avançar 10 segundos")
        until(time("0:10 / 5:00"))
        tap("Voltar 10 segundos")
        until(time("0:00 / 5:00"))
        rule.onNode(hasContentDescription("Reproduzir")).assertExists()
        // SetProgress on the seek bar takes milliseconds, so 60000 seeks to 1:00.
        rule.onNode(hasProgressBar()).performSemanticsAction(SemanticsActions.SetProgress) { it(60_000f) }
        until(time("1:00 / 5:00"))
        tap("Reproduzir")
        // Resuming plays on from the seek point.
        until(time("1:02 / 5:00"))
        movie.close()

        // A series starts at its first episode, and a trailer press plays the trailer with its own
        // one-minute duration.
        play("Séries", "Crônicas do Vale").use { until(hasText("E01: A Chegada")) }
        play("Séries", "Crônicas do Vale", "Trailers", "Trailer · Trailer oficial").use {
            until(hasText("Trailer oficial"))
            until(time("/ 1:00"))
        }
    }

    @Test fun settingsChangeQualitySpeedCaptionsAudioAndPictureInPicture() {
        play("Filmes", "Noite em Lisboa").use { player ->
            until(time("/ 5:00"))
            pause()
            tap("Configurações")
            rule.onNode(hasText("Automático")).assertExists()
            setting("Velocidade")
            setting("1.5x")
            // The speed is checked on the underlying player, not only on the label.
            assertEquals(1.5f, player.controller().player.playbackParameters.speed)
            tap("Configurações")
            rule.onNode(hasText("1.5x")).assertExists()
            setting("Legendas")
            // Caption tracks appear asynchronously, so the Português entry is polled before it is
            // chosen.
            until(hasText("Português"))
            rule.onNodeWithText("Português").performClick()
            tap("Configurações")
            rule.onNode(hasText("Ativadas")).assertExists()
            setting("Legendas")
            setting("Desativadas")
            tap("Configurações")
            rule.onNode(hasText("Desativadas")).assertExists()
            setting("Áudio")
            setting("Inglês")
            // Choosing Inglês selects the external audio track lisboa-en. The duration is awaited
            // again before settings are reopened.
            assertEquals("lisboa-en", player.controller().external?.id)
            until(time("/ 5:00"))
            tap("Configurações")
            rule.onNode(hasText("Inglês")).assertExists()
            setting("Picture-in-Picture")
            player.onActivity { assertTrue(it.isInPictureInPictureMode) }
        }
    }

    @Test fun episodesPanelSkipIntroAndNextEpisode() {
        play("Séries", "Crônicas do Vale").use {
            // Skip intro jumps to the intro's end, 0:25 in this episode of 2:00.
            until(hasText("Pular abertura"))
            rule.onNodeWithText("Pular abertura").performClick()
            until(time("0:25 / 2:00"))
            pause()
            tap("Episódios")
            rule.onNodeWithText("Temporada 1").performClick()
            rule.onNodeWithText("Temporada 2").performClick()
            rule.onNodeWithText("2").assertExists()
            rule.onNodeWithText("E01: O Retorno").performClick()
            // The episode title has to show outside the Episódios panel, which shows the chosen
            // episode is now playing.
            until(hasText("E01: O Retorno") and !hasAnyAncestor(hasText("Episódios")))
            // "0:0" matches a position within the first 10 s of the new episode.
            until(time("0:0") and time("/ 2:00"))
            pause()
            // Seeking to 1:50 of 2:00 leaves ten seconds, where the next-episode prompt is
            // expected once playback resumes.
            rule.onNode(hasProgressBar()).performSemanticsAction(SemanticsActions.SetProgress) { it(110_000f) }
            until(time("1:50 / 2:00"))
            tap("Reproduzir")
            until(hasText("PRÓXIMO EPISÓDIO", substring = true))
            rule.onNode(hasText("PRÓXIMO EPISÓDIO", substring = true)).performClick()
            until(hasText("E02: A Ponte"))
        }
    }

    @Test fun progressIsSavedAndResumed() {
        play("Filmes", "Noite em Lisboa").use {
            until(time("/ 5:00"))
            // 12 s of playback should put the saved position between 10 and 14 s, past the 8 s
            // resume threshold.
            advance(12_000)
            controls()
            pause()
        }
        // Exactly one progress entry must exist once the player closes, keyed by provider:playback
        // id.
        val saved = DrataroRepository.progresses.value.single()
        assertEquals("mux:LisboaFeatureMux", saved.videoKey)
        assertTrue(saved.positionSeconds in 10.0..14.0)
        // The Continuar button's label begins with the saved time, here 0:1x. Resuming must land
        // no more than half a second before the saved position.
        play("Filmes", "Noite em Lisboa", "Continuar 0:1").use {
            until(time("/ 5:00"))
            assertTrue(it.controller().player.currentPosition >= saved.positionSeconds * 1000 - 500)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The saved progress also puts the film in the Continuar assistindo row of a fresh
            // launcher.
            rule.waitFor(inRow("Continuar assistindo", "Noite em Lisboa"))
        }
    }

    @Test fun engagementStartsAndBeatsReachTheServer() {
        // Plays for 65 s. The server must then hold one engagement session with at least two beats
        // whose total watch time grows.
        play("Filmes", "Noite em Lisboa").use { advance(65_000) }
        // The last beat is sent as the player closes.
        rule.waitUntil(10_000) { StubServer.engagements.singleOrNull()?.beats.orEmpty().size >= 2 }
        val session = StubServer.engagements.single()
        assertEquals("mux:LisboaFeatureMux", session.videoKey)
        assertTrue(session.beats.last().totalMs > session.beats.first().totalMs)
    }

    @Test fun errorsShowTheirMessagesAndRetry() {
        // A title whose video the player cannot use shows the unsupported message.
        play("Filmes", "Curta Antigo").use { until(hasText("não está disponível no player Mux", substring = true)) }
        // With the server stopped before launch, the first load fails; after the server restarts,
        // the retry plays the 3:20 film.
        play("Filmes", "O Último Farol", before = StubServer::stop).use {
            until(hasText("Não foi possível carregar o vídeo", substring = true))
            StubServer.start()
            rule.onNodeWithText("Tentar novamente").performClick()
            until(time("/ 3:20"))
        }
    }

    /**
     * Finds the seek bar as the node that has both a progress range and a SetProgress action.
     */
    private fun hasProgressBar() = androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo) and
        androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
}
