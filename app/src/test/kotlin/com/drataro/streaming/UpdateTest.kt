/*
 * Runs the update flow through MainActivity while the stub server offers a newer release: which
 * launches show the offer dialog, how downloads of bad files end, and how Instalar leads first to
 * the unknown-sources setting and then to the package installer. Each launch calls newProcess,
 * which resets the repository and update state. A dismissal still holds on the next launch, so it
 * is kept outside that state.
 */
package com.drataro.streaming

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drataro.stubs.server.StubServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0) val stubs = StubsRule(newerRelease = true)
    /**
     * The empty rule drives activities that the test launches itself through ActivityScenario, one
     * per simulated launch.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val updates = File(context.cacheDir, "updates")
    private val offered = hasText("Nova versão disponível")

    /** A new launch, after its automatic check has had time to answer. */
    private fun launch(): ActivityScenario<MainActivity> {
        stubs.newProcess()
        return ActivityScenario.launch(MainActivity::class.java).also {
            rule.waitFor(hasTestTag("Filmes"))
            // A silent check cannot be waited for, so the fixed pause gives the automatic check
            // time to answer before the screen is inspected.
            Thread.sleep(500)
            rule.waitForIdle()
        }
    }

    private fun silent() = assertTrue(rule.onAllNodes(offered).fetchSemanticsNodes().isEmpty())

    @Test fun automaticChecksOfferOnlyNewValidUndismissedReleases() {
        launch().use {
            rule.waitFor(offered)
            rule.onNodeWithText("Melhorias no player e nos downloads.").assertExists()
            rule.onNodeWithText("Depois").performClick()
        }
        launch().use { silent() }
        val release = StubServer.release.copy(versionCode = 25, versionName = "1.2.0", apkName = "drataro-1.2.0")
        // Each case changes one thing from the 1.2.0 release (foreign host, older version code,
        // malformed checksum) and none is offered; the unchanged release is offered afterwards.
        StubServer.release = release.copy(apkUrl = "https://other.example/downloads/drataro-1.2.0.apk")
        launch().use { silent() }
        StubServer.release = release.copy(versionCode = 20)
        launch().use { silent() }
        StubServer.release = release.copy(declaredSha256 = "checksum")
        launch().use { silent() }
        StubServer.release = release
        launch().use { rule.waitFor(hasText("A versão 1.2.0 já está disponível.")) }
        // Once 1.2.0 is installed, it is no longer offered.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 25
        launch().use { silent() }
    }

    private fun download(expected: String): List<UpdateState> {
        val states = mutableListOf<UpdateState>()
        // Unconfined runs the collector on whichever thread updates the state, so states fills
        // without help from the main looper.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { AppUpdates.state.collect { states += it } }
        launch().use {
            rule.waitFor(offered)
            rule.onNodeWithText("Baixar").performClick()
            rule.waitFor(hasText(expected))
            rule.onNodeWithText("Entendi").performClick()
            // Waits for the error dialog to close before the scenario is closed.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText(expected)).fetchSemanticsNodes().isEmpty() }
        }
        watch.cancel()
        assertEquals(emptyList<File>(), updates.listFiles().orEmpty().toList())
        return states
    }

    @Test fun downloadsAreCheckedAndWrongOnesLeaveNothingBehind() {
        val size = StubServer.release.apk.size.toLong()
        // The first download passes size and checksum and fails only at ARCHIVE, so the recorded
        // states show the full byte count and a verifying phase.
        val states = download(UpdateProblem.ARCHIVE.explanation)
        // Size and checksum held; the host cannot read an APK's package or signature (README).
        assertTrue(states.any { it.downloading && it.downloaded == size })
        assertTrue(states.any { it.verifying })
        // Declaring one byte more than the APK has gives INCOMPLETE; clearing that and declaring a
        // checksum the APK does not have gives CHECKSUM.
        StubServer.release = StubServer.release.copy(declaredBytes = size + 1)
        download(UpdateProblem.INCOMPLETE.explanation)
        StubServer.release = StubServer.release.copy(declaredBytes = null, declaredSha256 = "0".repeat(64))
        download(UpdateProblem.CHECKSUM.explanation)
    }

    @Test fun installAsksForUnknownSourcesThenOpensTheInstaller() {
        // No APK can pass verification here (README), so the test puts a staged file in the ready state.
        val apk = File(updates.apply { mkdirs() }, "drataro-update-24-1.apk").apply { writeBytes(StubServer.release.apk) }
        launch().use { launcher ->
            rule.waitFor(offered)
            // Keeps the offered release but marks the staged file as ready, which skips the
            // download.
            AppUpdates.state.value = UpdateState(release = AppUpdates.state.value.release, ready = apk)
            rule.onNodeWithText("Instalar").performClick()
            var started: Intent? = null
            launcher.onActivity { started = shadowOf(it.application).nextStartedActivity }
            // Without permission to request installs, the first click opens this package's
            // unknown-sources setting.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started!!.action)
            assertEquals(Uri.parse("package:com.drataro.streaming"), started!!.data)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            rule.onNodeWithText("Instalar").performClick()
            launcher.onActivity { started = shadowOf(it.application).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            assertEquals("application/vnd.android.package-archive", started!!.type)
            // The installer gets the file as a content URI of the updates provider with read
            // permission granted, not as a file path.
            assertEquals("content://com.drataro.streaming.updates/updates/drataro-update-24-1.apk", started!!.data.toString())
            assertTrue(started!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }
}
