/*
 * Robolectric tests of the details screen opened from a launcher cover. They cover title facts,
 * unknown slugs, the play and My List action row, episode lists by season, and trailers and
 * extras. Playback itself is not run: each tap that should play is checked through the next
 * activity Robolectric records as started, whose request extra is decoded back into a
 * PlaybackRequest with drataroJson. A tap that must not play is checked by that recorded start
 * being null.
 */
package com.drataro.streaming

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule(order = 0) val stubs = StubsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for the details tag, so callers query the screen only after it has replaced the
     * launcher.
     */
    private fun open(row: String, title: String) {
        rule.openCover(row, title)
        rule.waitFor(hasTestTag("details"))
    }

    private fun startedPlayback(): PlaybackRequest {
        // Robolectric pops the recorded start from its queue, so each call sees only the playback
        // started since the previous call.
        val intent = shadowOf(rule.activity).nextStartedActivity
        // Fails unless the started component is the player activity.
        assertEquals(MuxPlayerActivity::class.java.name, intent.component!!.className)
        return drataroJson.decodeFromString(intent.getStringExtra("request")!!)
    }

    @Test fun titleFactsShow() {
        open("Séries", "Crônicas do Vale")
        rule.waitFor(hasText("2024"))
        listOf("Drama · Mistério", "Violência, Linguagem imprópria", "Assistir agora", "Minha lista").forEach {
            rule.onNode(hasText(it) and hasAnyAncestor(hasTestTag("details"))).assertExists()
        }
        // The title name is matched with shows inside details, so the launcher's copy of the name
        // does not count.
        rule.onNode(shows("Crônicas do Vale") and hasAnyAncestor(hasTestTag("details"))).assertExists()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        open("Em breve", "Horizonte Perdido")
        // An unreleased title shows Em breve in details and offers no play button.
        rule.waitFor(hasText("Em breve") and hasAnyAncestor(hasTestTag("details")))
        rule.onNodeWithText("Assistir agora").assertDoesNotExist()
    }

    @Test fun unknownTitleShowsItsMessageAndAWayBack() {
        var back = false
        // Replaces the activity content with a details screen for a slug the stub data lacks, and
        // passes a back callback that sets the flag.
        rule.activityRule.scenario.onActivity { it.setContent { DetailsScreen("nao-existe") { back = true } } }
        rule.waitFor(hasText("Conteúdo não encontrado."))
        rule.onNode(hasText("Voltar") and hasClickAction()).performClick()
        assertTrue(back)
    }

    @Test fun playsFromTheActionRowAndSavesToMyList() {
        open("Séries", "Crônicas do Vale")
        rule.waitFor(hasText("Assistir agora"))
        rule.onNodeWithText("Assistir agora").performClick()
        val request = startedPlayback()
        // Play now starts at index 0 and queues every playable episode of the series in
        // season-then-episode order.
        assertEquals(0, request.index)
        assertEquals(listOf("vale-s1e1", "vale-s1e2", "vale-s2e1", "vale-s2e2"), request.items.map { it.id })
        rule.onNode(hasText("Minha lista") and hasAnyAncestor(hasTestTag("details"))).performClick()
        rule.waitFor(hasText("Na lista"))
        assertEquals(setOf("cronicas-do-vale"), DrataroRepository.myList.value)
    }

    @Test fun episodesBySeasonPlayOnlyWhenReleased() {
        open("Séries", "Crônicas do Vale")
        rule.waitFor(hasText("E01: A Chegada"))
        val soon = rule.onAllNodes(hasText("Em breve") and hasAnyAncestor(hasTestTag("details"))).fetchSemanticsNodes()
        assertEquals(2, soon.size) // E03 unreleased and E04 blocked by its season
        rule.onNodeWithText("E03: A Tempestade").performClick()
        // Tapping an unreleased episode starts nothing.
        assertEquals(null, shadowOf(rule.activity).nextStartedActivity)
        rule.onNodeWithText("E02: A Carta").performClick()
        // Tapping the second episode of season 1 starts playback at index 1.
        assertEquals(1, startedPlayback().index)
        rule.onNodeWithText("Temporada 2").performClick()
        rule.waitFor(hasText("E02: A Ponte"))
        rule.onNodeWithText("E02: A Ponte").performClick()
        // After switching season, the item at the request's index is the chosen season-2 episode.
        assertEquals("vale-s2e2", startedPlayback().let { it.items[it.index].id })
    }

    @Test fun trailersAndExtrasPlayOrSayThereAreNone() {
        open("Filmes", "Noite em Lisboa")
        // This film has no trailers, so the trailers list shows its empty message.
        rule.waitFor(hasText("Nenhum trailer disponível."))
        rule.onNodeWithText("Extras").performClick()
        rule.waitFor(hasText("Extra · Making of"))
        rule.onNodeWithText("Extra · Making of").performClick()
        // An extra plays on its own: a single item of media type extra, labelled with its title
        // and without the "Extra ·" prefix shown in the list.
        val item = startedPlayback().items.single()
        assertEquals("extra", item.mediaType)
        assertEquals("Making of", item.label)
    }
}
