/*
 * Drives the repository singleton against the stub server in one ordered test: refresh fills the
 * catalog flow, detail and playerOptions read a series, failing lookups come back as exceptions,
 * and toggleList and saveProgress change the list and progress state. Later checks rely on state
 * left by earlier calls, so the order of the steps matters.
 */
package com.drataro.streaming

import androidx.test.core.app.ApplicationProvider
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * Before each test the rule starts and resets the stub server and clears the repository's
     * fields, so the singleton starts as a guest with empty flows.
     */
    @get:Rule val stubs = StubsRule()

    @Test fun theAppsClientGetsTheStubServersData() = runBlocking {
        val repo = DrataroRepository
        repo.initialize(ApplicationProvider.getApplicationContext())
        repo.refresh()
        val catalog = repo.catalog.value
        assertEquals(null, catalog.error)
        assertTrue(catalog.titles.any { it.slug == "cronicas-do-vale" })
        assertFalse(catalog.titles.any { it.slug == "rascunho-secreto" })
        assertEquals(listOf("col-cinema", "col-maratonas", "col-em-breve"), catalog.collections.map { it.id })
        assertEquals("cronicas-do-vale", catalog.home.carousel.first().slug)

        val series = repo.detail("cronicas-do-vale")
        val queue = series.queue()
        assertEquals(listOf("vale-s1e1", "vale-s1e2", "vale-s2e1", "vale-s2e2"), queue.map { it.id })
        val options = repo.playerOptions(queue.first())
        assertEquals(IntroMarker(5.0, 25.0), options.intro)
        assertEquals(2, options.subtitleTracks.size)
        // An unknown slug fails with the client's ResponseException carrying status 404, while the
        // draft slug below fails with IllegalStateException instead.
        assertEquals(404, assertThrows(ResponseException::class.java) { runBlocking { repo.detail("nao-existe") } }.response.status.value)
        assertEquals("Este conteúdo ainda não foi publicado.", assertThrows(IllegalStateException::class.java) {
            runBlocking { repo.detail("rascunho-secreto") }
        }.message)

        repo.toggleList("o-ultimo-farol")
        assertEquals(setOf("o-ultimo-farol"), repo.myList.value)
        repo.toggleList("o-ultimo-farol")
        assertEquals(emptySet<String>(), repo.myList.value)

        repo.saveProgress(queue[1], 30_000, 120_000)
        assertEquals("mux:ValeS1E2Mux", repo.continueFor("cronicas-do-vale")!!.videoKey)
        assertTrue(repo.continueFor("cronicas-do-vale")!!.time() > 0)
    }
}
