/*
 * Checks DrataroSessionCookies: which cookies addCookie keeps, that the kept session is written
 * encrypted to a file that only the same key and origin can read back, and how a cookie's expiry
 * is derived. Each store() call makes a new instance over the same file, so a fresh instance that
 * reports a session shows the session was persisted.
 */
package com.drataro.streaming

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.util.date.GMTDate
import java.io.File
import javax.crypto.KeyGenerator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionCookiesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    private val site = "https://streaming.example/"
    private val url = Url(site + "api/my-list")
    /**
     * The key comes through a lambda so a test can pass a different key and see the file refused.
     */
    private fun store(origin: String = site, secret: javax.crypto.SecretKey = key) = DrataroSessionCookies(context, origin) { secret }
    private fun cookie(maxAge: Int? = 3_600, expires: GMTDate? = null) =
        Cookie("drataro_my_list_session", "segredo", maxAge = maxAge, expires = expires, path = "/", secure = true, httpOnly = true)

    @Test fun keepsOnlyTheSecureSessionCookieOfTheOriginEncrypted() = runBlocking {
        val cookies = store()
        // Each of these eight cookies differs from the accepted one in one way (scheme, host,
        // port, name, secure, httpOnly, path, foreign domain), and none may become a session.
        cookies.addCookie(Url("http://streaming.example/"), cookie())
        cookies.addCookie(Url("https://other.example/"), cookie())
        cookies.addCookie(Url("https://streaming.example:8443/"), cookie())
        cookies.addCookie(url, cookie().copy(name = "other"))
        cookies.addCookie(url, cookie().copy(secure = false))
        cookies.addCookie(url, cookie().copy(httpOnly = false))
        cookies.addCookie(url, cookie().copy(path = "/api"))
        cookies.addCookie(url, cookie().copy(domain = "evil.example"))
        assertFalse(cookies.hasSession())
        cookies.addCookie(url, cookie().copy(domain = ".streaming.example"))
        assertEquals("segredo", cookies.get(url).single().value)
        assertTrue(cookies.get(Url("https://other.example/")).isEmpty())
        val file = File(context.noBackupFilesDir, "drataro-session-v1")
        // ISO-8859-1 maps each byte to one char, so the plain value would be found here if it were
        // stored unencrypted.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("segredo"))
        assertTrue(store().hasSession())
        // The file is bound to its key and host.
        assertFalse(store(secret = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()).hasSession())
        assertFalse(store(origin = "https://other.example/").hasSession())
        cookies.invalidateAndClear()
        assertFalse(file.exists())
    }

    @Test fun maxAgeWinsOverExpiresAndTheLifetimeIsCappedAtThirtyDays() = runBlocking {
        val cookies = store()
        val now = System.currentTimeMillis()
        val day = 24 * 60 * 60 * 1000L
        fun expiry() = runBlocking { cookies.get(url).single().expires!!.timestamp }
        cookies.addCookie(url, cookie(maxAge = 60, expires = GMTDate(now + 10 * day)))
        // Max-age 60 overrides the ten-day expires, so the expiry lands 60 000 ms after now, with
        // 5 000 ms of slack for the time the test itself takes.
        assertTrue(expiry() in now + 60_000..now + 65_000)
        cookies.addCookie(url, cookie(maxAge = null, expires = GMTDate(now + 90 * day)))
        assertTrue(expiry() in now + 30 * day..now + 30 * day + 5_000)
        cookies.addCookie(url, cookie(maxAge = null, expires = null))
        assertTrue(cookies.hasSession())
        cookies.addCookie(url, cookie(maxAge = 0))
        assertFalse(cookies.hasSession())
        cookies.addCookie(url, cookie(maxAge = 60))
        // An expires already in the past removes the live cookie set just before, as max-age 0 did
        // above.
        cookies.addCookie(url, cookie(maxAge = null, expires = GMTDate(now - 1_000)))
        assertFalse(cookies.hasSession())
    }
}
