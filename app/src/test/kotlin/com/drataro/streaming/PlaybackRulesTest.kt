/*
 * Pure unit tests for the player's rules: how watch time builds up from position samples, when the
 * intro marker and the resume offer apply, how a Video yields a playback id, and how audio track
 * languages are normalised and labelled. Each case feeds boundary values, so the expected results
 * mark exactly where each rule switches.
 */
package com.drataro.streaming

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    @Test fun watchTimeCountsOnlyPlayingAdvancingIntervals() {
        // sample takes elapsed clock time, playback position and a playing flag, with times in
        // milliseconds. A step adds the clock time between samples only when playback continues,
        // the clock moved no more than 5 s, and the position advanced by no more than 7 s.
        val time = WatchTimeAccumulator()
        time.sample(0, 0, true)
        time.sample(1_000, 1_000, true)
        assertEquals(1_000, time.totalMs)
        time.sample(2_000, 8_000, true) // 7 s in 1 s: the largest advance that counts
        assertEquals(2_000, time.totalMs)
        time.sample(3_000, 15_001, true) // a seek
        time.sample(4_000, 16_000, false) // paused
        time.sample(5_000, 17_000, true) // resumes: the interval after a pause is dropped
        time.sample(5_000, 17_500, true) // no time elapsed
        time.sample(11_000, 18_000, true) // more than 5 s elapsed
        time.sample(12_000, 17_000, true) // backwards
        assertEquals(2_000, time.totalMs)
        // Counting resumes once a normal one-second step follows, even right after a backwards
        // sample: 2000 + 1000 = 3000.
        time.sample(13_000, 18_000, true)
        assertEquals(3_000, time.totalMs)
    }

    @Test fun introMarkerShowsInsideAValidRangeEndingBeforeTheDuration() {
        // Marker times are in seconds, while visible takes position and duration in milliseconds.
        // The range includes its start and excludes its end, so 5000 shows the marker and 25000
        // does not.
        val intro = IntroMarker(5.0, 25.0)
        assertTrue(intro.visible(5_000, 0))
        assertFalse(intro.visible(4_999, 0))
        assertFalse(intro.visible(25_000, 0))
        // A known duration must be greater than the marker's end: 25001 ms shows the marker and
        // 25000 hides it, while a zero duration skips this check.
        assertTrue(intro.visible(10_000, 25_001))
        assertFalse(intro.visible(10_000, 25_000))
        // A reversed, negative or NaN range never shows.
        assertFalse(IntroMarker(10.0, 5.0).visible(7_000, 0))
        assertFalse(IntroMarker(-1.0, 5.0).visible(1_000, 0))
        assertFalse(IntroMarker(0.0, Double.NaN).visible(1_000, 0))
    }

    @Test fun progressIsResumableBetweenEightSecondsAndTheLastEighteen() {
        // Resuming needs at least 8 s watched and, when the duration is known, a position before
        // the last 18 s: for 100 s, 81.9 qualifies and 82.0 does not. A zero duration drops the
        // upper bound, and completed progress never resumes.
        assertTrue(WatchProgress("k", 8.0, 100.0).resumable())
        assertFalse(WatchProgress("k", 7.9, 100.0).resumable())
        assertTrue(WatchProgress("k", 81.9, 100.0).resumable())
        assertFalse(WatchProgress("k", 82.0, 100.0).resumable())
        assertTrue(WatchProgress("k", 500.0, 0.0).resumable())
        assertFalse(WatchProgress("k", 30.0, 100.0, completed = true).resumable())
        // time uses savedAt when it is set. Otherwise it parses the ISO-8601 updatedAt into epoch
        // milliseconds, and gives 0 when the text cannot be parsed.
        assertEquals(5L, WatchProgress("k", savedAt = 5, updatedAt = "2024-01-01T00:00:00Z").time())
        assertEquals(1_704_067_200_000L, WatchProgress("k", updatedAt = "2024-01-01T00:00:00Z").time())
        assertEquals(0L, WatchProgress("k", updatedAt = "ontem").time())
    }

    @Test fun playbackIdTakesMuxIdsAndPlaylistUrls() {
        // A Mux id is trimmed and must be alphanumeric, with eight characters accepted and six
        // rejected. A stream URL yields the segment before .m3u8. Other providers, hyphens, spaces
        // and null all give null.
        assertEquals("abcDEF123", Video("mux", "abcDEF123").playbackId())
        assertEquals("abcdefgh", Video("mux", "  abcdefgh ").playbackId())
        assertEquals("abcDEF123", Video("mux", "https://stream.mux.com/abcDEF123.m3u8").playbackId())
        assertNull(Video("youtube", "abcDEF123").playbackId())
        assertNull(Video("mux", "abc123").playbackId())
        assertNull(Video("mux", "abc-DEF-123").playbackId())
        assertNull(Video("mux", "https://stream.mux.com/a b.m3u8").playbackId())
        assertNull(Video("mux", null).playbackId())
    }

    @Test fun audioLanguagesAreNormalisedAndCountedOncePerLanguage() {
        // Codes, region variants and Portuguese or English language names all reduce to a
        // two-letter code.
        assertEquals("pt", audioLanguage("pt_BR"))
        assertEquals("pt", audioLanguage(" Português "))
        assertEquals("pt", audioLanguage("por"))
        assertEquals("en", audioLanguage("English"))
        assertEquals("es", audioLanguage("es-419"))
        assertEquals("fr", audioLanguage("fr_CA"))
        // Blank, und and original count as unlabelled. Index 0 is kept in each case, and later
        // tracks only when they add a new language, so pt-BR after pt is dropped.
        assertEquals(listOf(0, 2), distinctNativeAudioIndices(listOf("en", "", "es")))
        assertEquals(listOf(0, 2), distinctNativeAudioIndices(listOf("pt", "pt-BR", "en")))
        assertEquals(listOf(0), distinctNativeAudioIndices(listOf("", "und", "original")))
        // Alternative audio exists when there are two distinct native languages, or an external
        // track with a non-blank URL; en and eng count as one language.
        assertTrue(hasAlternativeAudio(listOf("en"), listOf(AudioTrack(url = "a.m3u8"))))
        assertFalse(hasAlternativeAudio(listOf("en", "eng"), listOf(AudioTrack(url = " "))))
        assertTrue(hasAlternativeAudio(listOf("en", "es"), emptyList()))
        // The original track's label is trimmed and falls back to Original. Native labels name the
        // language in Portuguese, or keep the fallback for an undetermined code.
        assertEquals("Original", originalAudioLabel("  "))
        assertEquals("Dublado", originalAudioLabel(" Dublado "))
        assertEquals("Inglês", nativeAudioLabel("en-US", "Áudio 2"))
        assertEquals("Áudio 2", nativeAudioLabel("und", "Áudio 2"))
        assertEquals("Francês", nativeAudioLabel("fr", "Áudio 2"))
    }
}
