/*
 * Robolectric UI tests of sign-in, sign-out, new-episode alerts and the manual update check, run
 * through the real MainActivity against a stub server. Each test launches the activity, waits
 * until the catalog rows are drawn, then drives the screen with the compose rule and checks
 * repository flows, the stored auth flag and the session cookie file. Stub behavior is steered
 * through system properties and the stub server's release.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drataro.stubs.server.StubServer
import com.drataro.stubs.server.StubRelease
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Order 0 sets up the stubs before the compose rule; the empty compose rule launches nothing,
     * so the activity starts in launch().
     */
    @get:Rule(order = 0) val stubs = StubsRule(account = "ana@drataro.test")
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Session cookie file in no-backup storage; its presence shows the session was persisted.
     */
    private val cookieFile = File(context.noBackupFilesDir, "drataro-session-v1")
    /**
     * Reads the stored authorized flag, which the tests expect sign-in to set and sign-out to
     * clear.
     */
    private fun authorized() = context.getSharedPreferences("drataro-auth", Context.MODE_PRIVATE).getBoolean("authorized", false)

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also {
        // A cover in the "Em breve" row is taken as the sign that the catalog has loaded.
        rule.waitFor(inRow("Em breve", "Horizonte Perdido"))
    }

    private fun signIn() {
        rule.onNodeWithText("Entrar com Google").performClick()
        rule.waitFor(hasText("Ana Souza"))
        // Also waits for the stored flag, so later checks do not race its write after the name
        // appears.
        rule.until { authorized() }
    }

    private fun saveFromDetails(row: String, title: String) {
        rule.openCover(row, title)
        // The tag limits the match to the details button, since the home banner has a button with
        // the same label.
        rule.waitFor(hasText("Minha lista") and hasAnyAncestor(hasTestTag("details")))
        rule.onNode(hasText("Minha lista") and hasAnyAncestor(hasTestTag("details"))).performClick()
        rule.waitFor(hasText("Na lista"))
    }

    /**
     * Signs in and saves a title, then starts a fresh process and checks that the account and the
     * saved list come back.
     */
    @Test fun signInSyncsTheAccountAndANewLaunchRestoresIt() {
        launch().use {
            signIn()
            rule.onNodeWithText("ana@drataro.test").assertExists()
            assertTrue(DrataroRepository.session.value.premium.isPremium)
            assertTrue(cookieFile.exists())
            saveFromDetails("Filmes", "Noite em Lisboa")
        }
        stubs.newProcess()
        launch().use {
            rule.waitFor(hasText("Ana Souza"))
            assertEquals(setOf("noite-em-lisboa"), DrataroRepository.myList.value)
            rule.until { DrataroRepository.session.value.account?.email == "ana@drataro.test" }
        }
    }

    @Test fun signOutEndsTheSessionAndBringsBackTheGuestList() {
        launch().use { launcher ->
            saveFromDetails("Filmes", "O Último Farol")
            launcher.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            signIn()
            // The signed-in account starts with its own empty list; after sign-out the guest save
            // returns and neither the flag nor the cookie file remains.
            assertEquals(emptySet<String>(), DrataroRepository.myList.value)
            rule.onNodeWithText("Sair").performClick()
            rule.waitFor(hasText("Entrar com Google"))
            assertEquals(setOf("o-ultimo-farol"), DrataroRepository.myList.value)
            assertFalse(authorized() || cookieFile.exists())
        }
    }

    @Test fun aDismissedPickerSaysNothingAndARefusalExplains() {
        launch().use {
            // With "cancel" the stub picker is dismissed; the test waits until the sign-in button
            // is enabled again and asserts that no error text appeared.
            System.setProperty("stub.google.account", "cancel")
            rule.onNodeWithText("Entrar com Google").performClick()
            rule.waitForIdle()
            rule.until { rule.onAllNodes(hasText("Entrar com Google") and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(rule.onAllNodes(hasText("Não foi possível", substring = true) or hasText("Nenhuma conta", substring = true)).fetchSemanticsNodes().isEmpty())
            System.setProperty("stub.google.account", "")
            rule.onNodeWithText("Entrar com Google").performClick()
            rule.waitFor(hasText("Nenhuma conta Google encontrada neste aparelho."))
            assertFalse(DrataroRepository.session.value.authenticated)
        }
    }

    /**
     * The first account sees no bell on the series page while the second does; signing out empties
     * the local alerts set.
     */
    @Test fun premiumAccountsToggleNewEpisodeAlerts() {
        val bell = hasContentDescription("Notificações de novos episódios")
        launch().use {
            System.setProperty("stub.google.account", "bruno@drataro.test")
            rule.onNodeWithText("Entrar com Google").performClick()
            rule.waitFor(hasText("Bruno Lima"))
            rule.openCover("Séries", "Crônicas do Vale")
            rule.waitFor(hasText("Assistir agora"))
            assertTrue(rule.onAllNodes(bell).fetchSemanticsNodes().isEmpty())
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Sair").performClick()
            System.setProperty("stub.google.account", "ana@drataro.test")
            rule.waitFor(hasText("Entrar com Google"))
            signIn()
            rule.openCover("Séries", "Crônicas do Vale")
            rule.waitFor(bell)
            rule.onNode(bell).performClick()
            rule.until { DrataroRepository.alerts.value == setOf("t-vale") }
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Sair").performClick()
            rule.waitFor(hasText("Entrar com Google"))
            assertEquals(emptySet<String>(), DrataroRepository.alerts.value)
            signIn()
            // The server kept the alert: a new sign-in reads it back.
            rule.until { DrataroRepository.alerts.value == setOf("t-vale") }
        }
    }

    @Test fun manualUpdateCheckShowsTheNewestVersionOrSaysThereIsNone() {
        launch().use {
            rule.onNodeWithText("Verificar atualizações").performClick()
            rule.waitFor(hasText("Você está usando a versão mais recente disponível para este dispositivo."))
            rule.onNodeWithText("Entendi").performClick()
            // Swapping the stub release makes the second check find a newer version.
            StubServer.release = StubRelease.fromData()
            rule.onNodeWithText("Verificar atualizações").performClick()
            rule.waitFor(hasText("Nova versão disponível"))
            rule.onNodeWithText("A versão 1.1.0 já está disponível.").assertExists()
        }
    }
}
