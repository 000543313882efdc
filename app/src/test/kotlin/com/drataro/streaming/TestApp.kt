package com.drataro.streaming

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.drataro.stubs.device.StubAndroidKeyStore
import com.drataro.stubs.device.StubGoogleSignIn
import com.drataro.stubs.server.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * What a device and the network give the app here: the stub server, the device key store and
 * Google sign-in (for [account]); each test starts with the app's process state fresh. Unless
 * [newerRelease], the server offers no newer version, so no update dialog covers the screen.
 */
class StubsRule(
    private val account: String = "",
    private val newerRelease: Boolean = false,
) : ExternalResource() {
    override fun before() {
        StubServer.start()
        StubServer.reset()
        if (!newerRelease) StubServer.release = StubServer.release.copy(versionCode = 23)
        System.setProperty("stub.google.account", account)
        StubAndroidKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = StubGoogleSignIn::class.java.name
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", StubGoogleSignIn::class.java.name) }
        })
        newProcess()
    }

    /** What a new process starts with: the repository object outlives Robolectric's application. */
    fun newProcess() {
        val fields = DrataroRepository::class.java
        fun set(name: String, value: Any?) = fields.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        set("context", null)
        set("cookies", null)
        set("identity", "guest")
        (fields.getDeclaredField("detailCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        DrataroRepository.catalog.value = CatalogState()
        DrataroRepository.session.value = Session()
        DrataroRepository.myList.value = emptySet()
        DrataroRepository.progresses.value = emptyList()
        DrataroRepository.alerts.value = emptySet()
        AppUpdates.state.value = UpdateState()
    }
}

fun shows(text: String) = hasText(text) or hasContentDescription(text)

/** A cover of [title] in the catalog row labelled [row]. */
fun inRow(row: String, title: String) = shows(title) and hasAnyAncestor(hasTestTag(row))

fun ComposeTestRule.openCover(row: String, title: String) {
    waitFor(inRow(row, title))
    onNode(inRow(row, title)).performClick()
}

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeout: Long = 20_000) =
    waitUntil(timeout) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.tab(index: Int) = onNodeWithTag("tab-$index").performScrollTo().performClick()

/** Waits for a state of the app's own, letting the main looper run meanwhile. */
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(20_000) { waitForIdle(); condition() }
