/*
 * Robolectric tests of offline downloads for a signed-in account. The details screen starts
 * OfflineDownloadsActivity with the item's type and id, and a hidden monitor WebView inside
 * MainActivity reports download states through a JavaScript bridge. StubsRule is given an account
 * so sign-in can succeed. The compose rule starts no activity, because each test launches its own
 * with ActivityScenario and closes it through use. States are injected by calling the bridge's
 * onState with JSON, and the tests check how the action row and episode icons react.
 */
package com.drataro.streaming

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @get:Rule(order = 0) val stubs = StubsRule(account = "ana@drataro.test")
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Opens the launcher and signs in with Google only if the shared session is not yet
     * authenticated. It waits for the account's name to show before opening the cover, so details
     * render with their signed-in actions.
     */
    private fun signedInDetails(row: String, title: String): ActivityScenario<MainActivity> {
        val launcher = ActivityScenario.launch(MainActivity::class.java)
        rule.waitFor(inRow(row, title))
        if (!DrataroRepository.session.value.authenticated) rule.onNodeWithText("Entrar com Google").performClick()
        rule.waitFor(hasText("Ana Souza"))
        rule.openCover(row, title)
        rule.waitFor(hasTestTag("details"))
        return launcher
    }

    private fun started(launcher: ActivityScenario<MainActivity>): Intent {
        var intent: Intent? = null
        // Reads the recorded start on the activity's thread. A missing start, or any target other
        // than the offline page, fails the assertion.
        launcher.onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(OfflineDownloadsActivity::class.java.name, intent!!.component!!.className)
        return intent!!
    }

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /**
     * The !! throws a NullPointerException when the activity holds no WebView.
     */
    private fun webView(activity: Activity) = webView(activity.window.decorView)!!

    /** What the offline page's script sends through the bridge of the hidden monitor. */
    private fun report(launcher: ActivityScenario<MainActivity>, json: String) {
        launcher.onActivity { activity ->
            val bridge = shadowOf(webView(activity)).getJavascriptInterface("DrataroDownloads")
            // Takes the bridge by its registered name and calls onState by reflection with
            // isAccessible set, so the call works whatever the method's visibility.
            bridge.javaClass.getMethod("onState", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
        }
        // Lets compose apply the new state before the caller asserts.
        rule.waitForIdle()
    }

    /**
     * Reports carry this subject, derived from the signed-in account; reports with a different
     * subject are expected to change nothing.
     */
    private val subject = offlineAccountSubject("ana@drataro.test")

    @Test fun theOfflinePageOpensPrefilledWithTheSession() {
        signedInDetails("Filmes", "Noite em Lisboa").use { launcher ->
            rule.waitFor(hasText("Baixar"))
            rule.onNodeWithText("Baixar").performClick()
            val intent = started(launcher)
            assertEquals("feature", intent.getStringExtra("type"))
            assertEquals("t-lisboa", intent.getStringExtra("id"))
            ActivityScenario.launch<OfflineDownloadsActivity>(intent).use { page ->
                rule.waitUntil(10_000) {
                    var url: String? = null
                    page.onActivity { url = shadowOf(webView(it)).lastLoadedUrl }
                    url != null
                }
                // The page URL carries an app flag plus the type and id taken from the intent
                // extras. The session cookie must already be set for the site when the page opens.
                page.onActivity { assertEquals("https://streaming.example/offline/?app=1&type=feature&id=t-lisboa", shadowOf(webView(it)).lastLoadedUrl) }
                assertTrue(CookieManager.getInstance().getCookie("https://streaming.example/").contains("drataro_my_list_session="))
                // Back on the offline page finishes the activity.
                page.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                page.onActivity { assertTrue(it.isFinishing) }
            }
        }
    }

    @Test fun theMonitorsStatesShowOnTheActionRowAndEpisodes() {
        signedInDetails("Filmes", "Noite em Lisboa").use { movie ->
            movie.onActivity { assertEquals("https://streaming.example/offline/?app=1&monitor=1", shadowOf(webView(it)).lastLoadedUrl) }
            report(movie, """{"drataroTransfer":5,"subject":"$subject","key":"feature:t-lisboa","busy":true,"progress":30}""")
            rule.waitFor(hasText("Baixando 30%"))
            // A report for another subject is ignored, so the progress label stays.
            report(movie, """{"drataroTransfer":5,"subject":"other","key":"feature:t-lisboa","downloaded":true}""")
            rule.onNodeWithText("Baixando 30%").assertExists()
            report(movie, """{"drataroTransfer":5,"subject":"$subject","key":"feature:t-lisboa","downloaded":true}""")
            rule.waitFor(hasText("Offline"))
            rule.onNodeWithText("Offline").performClick()
            // Tapping a downloaded item opens the offline page without a type extra, unlike
            // Baixar, which passes both type and id.
            assertNull(started(movie).getStringExtra("type"))
        }

        signedInDetails("Séries", "Crônicas do Vale").use { series ->
            report(series, """{"drataroTransfer":5,"subject":"$subject","key":"episode:vale-s1e2","busy":true,"progress":45}""")
            report(series, """{"drataroTransfer":5,"subject":"$subject","saved":["episode:vale-s1e1"]}""")
            rule.waitFor(hasContentDescription("Baixando: 45%"))
            rule.onNode(hasContentDescription("Baixado")).assertExists()
            rule.onNode(hasContentDescription("Baixando: 45%")).performClick()
            // A busy episode also opens the page without an id.
            assertNull(started(series).getStringExtra("id"))
            // An empty saved list clears the downloaded mark, and the first episode's download
            // icon then passes its own id.
            report(series, """{"drataroTransfer":5,"subject":"$subject","saved":[]}""")
            rule.waitFor(hasContentDescription("Baixar"))
            rule.onAllNodes(hasContentDescription("Baixar")).onFirst().performClick()
            assertEquals("vale-s1e1", started(series).getStringExtra("id"))
        }
    }
}
