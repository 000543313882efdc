/*
 * Unit tests for the catalog rules on the model types, run without Android. They cover how a Title
 * builds its PlaybackItem queue, picks a rating image and labels coming-soon titles, and how
 * drataroJson decodes lenient JSON. Each test builds Title, Season and Episode values directly,
 * calls one member and compares the result, so the filtering and ordering rules that the screen
 * tests rely on are fixed here.
 */
package com.drataro.streaming

import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogRulesTest {
    /**
     * Builds an Episode that is released, unblocked and playable by default. The video id embeds
     * both id and number, so every episode gets a distinct non-blank id; passing null for video
     * leaves the Episode without a Video.
     */
    private fun episode(id: String, number: Int, released: Boolean = true, blocked: Boolean = false, video: String? = "vid$id$number") =
        Episode(id, number, "Ep $number", isReleased = released, blockedBySeason = blocked, video = video?.let { Video("mux", it) })

    @Test fun seriesQueueRunsSeasonBySeasonThroughReleasedPlayableEpisodes() {
        val title = Title(
            slug = "vale", title = "Vale", type = "series", isReleased = true, seasons = listOf(
                Season(number = 2, episodes = listOf(episode("b2", 2), episode("b1", 1))),
                Season(number = 1, episodes = listOf(
                    episode("a2", 2), episode("a1", 1), episode("a3", 3, released = false),
                    episode("a4", 4, blocked = true), episode("a5", 5, video = " "),
                )),
                Season(number = 3, isReleased = false, episodes = listOf(episode("c1", 1))),
            ),
        )
        // Seasons and the episodes inside them are listed out of order. The expected queue runs
        // season 1 then season 2, with episodes sorted by number. It drops a3 (unreleased), a4
        // (blocked by its season) and a5 (blank video id), and drops c1 because its season 3 is
        // unreleased even though the episode itself is released.
        val queue = title.queue()
        assertEquals(listOf("a1", "a2", "b1", "b2"), queue.map { it.id })
        assertEquals(listOf(1, 1, 2, 2), queue.map { it.season })
        // The label pads the episode number to two digits before the episode title: number 1 with
        // "Ep 1" gives "E01: Ep 1".
        assertEquals("E01: Ep 1", queue.first().label)
        assertTrue(queue.all { it.episode && it.titleSlug == "vale" && it.seriesTitle == "Vale" })
    }

    @Test fun featureQueueHoldsTheAvailableTitlesVideo() {
        val movie = Title(id = "t1", slug = "filme", title = "Filme", type = "movie", isReleased = true, featureVideo = Video("mux", "abcdefgh"))
        val item = movie.queue().single()
        assertEquals("t1", item.id)
        assertEquals("feature", item.mediaType)
        // videoKey joins provider and id with a colon.
        assertEquals("mux:abcdefgh", item.videoKey())
        // With a blank id, the single feature item falls back to the slug. The next three lines
        // expect an empty queue when the title is unreleased, when its status is hidden, or when
        // its video id is blank.
        assertEquals("filme", movie.copy(id = "").queue().single().id)
        assertEquals(emptyList<PlaybackItem>(), movie.copy(isReleased = false).queue())
        assertEquals(emptyList<PlaybackItem>(), movie.copy(status = "hidden").queue())
        assertEquals(emptyList<PlaybackItem>(), movie.copy(featureVideo = Video("mux", "")).queue())
    }

    @Test fun ratingImagePathFollowsTheClassification() {
        // Builds a Title with only the classification fields set; every other constructor argument
        // keeps its default.
        fun rating(code: String?, image: String? = null) = Title(classification_code = code, classification_image = image).ratingImagePath()
        // An explicit classification_image wins over the code. Otherwise the code is trimmed and
        // upper-cased, and the number inside "Autoclassificação 12" gains an A prefix. "livre"
        // keeps its lower case, and a blank code gives null.
        assertEquals("custom.webp", rating("14", "custom.webp"))
        assertEquals("assets/ratings/A14.webp", rating("a14"))
        assertEquals("assets/ratings/14.webp", rating(" 14 "))
        assertEquals("assets/ratings/AL.webp", rating("AL"))
        assertEquals("assets/ratings/A12.webp", rating("Autoclassificação 12"))
        assertEquals("assets/ratings/livre.webp", rating("livre"))
        assertEquals("assets/ratings/ER.webp", rating("er"))
        assertNull(rating(" "))
    }

    @Test fun comingSoonLabelOnlyForVisibleUnreleasedTitles() {
        // A label is given only to an unreleased title whose status and visibility keep their
        // defaults. A blank availability_text falls back to the default label, and a non-blank one
        // is trimmed.
        assertNull(Title(isReleased = true).comingSoonLabel())
        assertNull(Title(status = "draft").comingSoonLabel())
        assertNull(Title(visibility = "private").comingSoonLabel())
        assertEquals("Em breve", Title(availability_text = " ").comingSoonLabel())
        assertEquals("Estreia em maio", Title(availability_text = " Estreia em maio ").comingSoonLabel())
    }

    @Test fun decodingSkipsUnknownKeysAndBadAssetsAndDefaultsNulls() {
        // The JSON holds an unknown key, a null type, an array where assets expects an object, a
        // non-object asset entry and an episode without a number; decoding must not throw on any
        // of them.
        val title = drataroJson.decodeFromString<Title>(
            """{"slug":"a","type":null,"extra":1,"assets":[1],"seasons":[{"assets":{"cover":{"storageKey":"k"},"bad":3},
               "episodes":[{"id":"e"}]}],"trailers":[{"video_id":"abcdefgh","video_provider":"mux"}]}""",
        )
        // A null type decodes to the default series. An array for assets becomes an empty map, and
        // the season drops its bad entry while keeping cover.
        assertEquals("series", title.type)
        assertEquals(emptyMap<String, Asset>(), title.assets)
        assertEquals(mapOf("cover" to Asset("k")), title.seasons.single().assets)
        // An episode with no number defaults to 1, and a trailer's snake_case video fields become
        // a playable Video.
        assertEquals(1, title.seasons.single().episodes.single().number)
        assertEquals(Video("mux", "abcdefgh"), title.trailers.single().playable())
        // Missing fields take their defaults: subtitle MIME type text/vtt and request index 0.
        // AssetsSerializer writes the map back as a plain object keyed by asset name.
        assertEquals("text/vtt", drataroJson.decodeFromString<SubtitleTrack>("{}").mimeType)
        assertEquals(0, drataroJson.decodeFromString<PlaybackRequest>("""{"items":[]}""").index)
        assertEquals(
            """{"cover":{"storageKey":"k"}}""",
            drataroJson.encodeToString(AssetsSerializer, mapOf("cover" to Asset("k"))),
        )
    }
}
