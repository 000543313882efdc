/*
 * Robolectric UI tests that launch MainActivity against a stub server and check the launcher's
 * rows, tabs, refresh errors, My List saving and cover navigation. StubsRule runs at order 0, so
 * the server and its data exist before the compose rule starts the activity. The catalog arrives
 * asynchronously, so each test waits on semantics matchers built by helpers such as inRow, shows
 * and tab. Some tests also read DrataroRepository's flows, to confirm that a click reached the
 * shared store and not only the screen.
 */
package com.drataro.streaming

import androidx.compose.ui.test.hasAnyAncestor
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.drataro.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule(order = 0) val stubs = StubsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()


    @Test fun homeShowsTheServersRows() {
        // Waiting for the coming-soon row first ensures the catalog has loaded before any
        // assertion runs.
        rule.waitFor(inRow("Em breve", "Horizonte Perdido"))
        rule.onNodeWithText("Assistir").assertExists()
        rule.onNode(inRow("Séries", "Crônicas do Vale")).assertExists()
        rule.onNode(inRow("Filmes", "Noite em Lisboa")).assertExists()
        // The unreleased title appears under Em breve but not under Filmes, and Rascunho Secreto
        // must appear nowhere.
        assertTrue(rule.onAllNodes(inRow("Filmes", "Horizonte Perdido")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Maratonas").assertExists()
        assertTrue(rule.onAllNodes(shows("Rascunho Secreto")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun failedRefreshShowsTheErrorAndRetryLoads() {
        rule.waitFor(inRow("Em breve", "Horizonte Perdido"))
        // With the server stopped, the refresh triggered by the lifecycle bounce fails, which
        // should bring up the connection message.
        StubServer.stop()
        // Stopped and started again, the launcher refreshes at once.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitFor(hasText("Verifique sua conexão e tente novamente."))
        // The server has to be running again before the retry tap, or the retry would fail too.
        // The test then waits on the repository's catalog state rather than on the screen.
        StubServer.start()
        rule.onNodeWithText("Tentar novamente").performClick()
        rule.until { DrataroRepository.catalog.value.let { !it.loading && it.error == null } }
        rule.onNodeWithText("Verifique sua conexão e tente novamente.").assertDoesNotExist()
    }

    @Test fun heroSavesToMyList() {
        rule.tab(5)
        rule.waitFor(hasText("Sua lista está vazia."))
        rule.tab(0)
        // The hero's save button shares its text with the My List tab, so nodes tagged tab-5 are
        // excluded and only the hero button is clicked.
        val heroSave = hasText("Minha lista") and !hasTestTag("tab-5")
        rule.waitFor(heroSave)
        rule.onNode(heroSave).performClick()
        rule.waitFor(hasText("Na lista"))
        // The repository stores a saved title by its slug, in a set.
        assertEquals(setOf("cronicas-do-vale"), DrataroRepository.myList.value)
        rule.tab(5)
        rule.waitFor(shows("Crônicas do Vale"))
        assertTrue(rule.onAllNodesWithText("Sua lista está vazia.").fetchSemanticsNodes().isEmpty())
    }

    @Test fun tabsListMoviesSeriesCollectionsAndSearch() {
        rule.waitFor(inRow("Em breve", "Horizonte Perdido"))
        // visible needs every given title on screen; absent needs none of them.
        fun visible(vararg titles: String) = titles.all { rule.onAllNodes(shows(it)).fetchSemanticsNodes().isNotEmpty() }
        fun absent(vararg titles: String) = titles.none { rule.onAllNodes(shows(it)).fetchSemanticsNodes().isNotEmpty() }
        rule.tab(1)
        rule.waitForIdle()
        assertTrue(visible("Noite em Lisboa", "O Último Farol", "Curta Antigo") && absent("Horizonte Perdido", "Crônicas do Vale"))
        rule.tab(2)
        rule.waitForIdle()
        assertTrue(visible("Crônicas do Vale") && absent("Noite em Lisboa"))
        rule.tab(3)
        // On the collections tab, choosing Cinema narrows the list to the movie titles.
        rule.onNodeWithText("Cinema").performClick()
        rule.waitForIdle()
        assertTrue(visible("Noite em Lisboa", "O Último Farol", "Curta Antigo") && absent("Crônicas do Vale"))
        rule.tab(4)
        // Search must ignore case: the upper-case query still matches the mixed-case title.
        rule.onNodeWithTag("catalog-search-input").performTextInput("FAROL")
        rule.waitForIdle()
        assertTrue(visible("O Último Farol") && absent("Noite em Lisboa", "Crônicas do Vale"))
    }

    @Test fun coverOpensDetailsAndBackReturns() {
        rule.openCover("Filmes", "Noite em Lisboa")
        rule.waitFor(hasText("Assistir agora"))
        // Back from the details screen returns to the launcher with its rows still present.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor(inRow("Em breve", "Horizonte Perdido"))
    }
}
