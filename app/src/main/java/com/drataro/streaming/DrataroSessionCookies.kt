/*
 * Keeps a single session cookie for one HTTPS origin as a Ktor cookie store, encrypting it with
 * AES-GCM under an Android Keystore key and writing it to no-backup storage through AtomicFile.
 * The constructor decrypts the file once into `stored`. addCookie filters incoming cookies,
 * updates `stored` and calls persist, while get rebuilds the cookie from `stored`. Every method
 * that touches state locks the instance, and once `active` is false, get, addCookie and remember
 * do nothing.
 */
package com.drataro.streaming

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.util.date.GMTDate
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.Serializable
import kotlin.math.min

class DrataroSessionCookies(
    context: Context,
    site: String,
    private val testKey: (() -> SecretKey)? = null
) : CookiesStorage {
    private val origin = Url(site)
    private val file = AtomicFile(
        File(context.noBackupFilesDir, "drataro-session-v1")
    )
    private val alias = "drataro-session-v1"
    /**
     * Authenticated data ties the ciphertext to this package and host, so a file written for
     * another site fails the GCM check and read returns null.
     */
    private val aad = (context.packageName + "|" + origin.host).toByteArray()
    private var active = true

    @Serializable
    private data class Stored(val value: String, val expires: Long, val account: Account? = null)

    /**
     * Must stay after file, alias and aad, because property initializers run in order and read
     * uses all three.
     */
    private var stored = read()

    private fun key(): SecretKey {
        /**
         * A supplied test key bypasses the Android Keystore entirely.
         */
        testKey?.let { return it() }
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        /**
         * Randomized encryption is required, so the provider chooses the IV; persist therefore
         * passes no IV and stores cipher.iv.
         */
        generator.init(KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build())
        return generator.generateKey()
    }

    // File layout: version byte 1, 12-byte GCM IV, then the ciphertext.
    private fun read(): Stored? {
        return try {
            val bytes = file.readFully()
            // The minimum of 30 is 1 version byte, a 12-byte IV, a 16-byte tag and at least one
            // byte of ciphertext.
            require(bytes.size in 30..<65537 && bytes[0] == 1.toByte())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
            cipher.updateAAD(aad)
            val value = drataroJson.decodeFromString(
                Stored.serializer(),
                cipher.doFinal(bytes.copyOfRange(13, bytes.size)).toString(Charsets.UTF_8)
            )
            // An expired or blank value yields null but leaves the file in place.
            value.takeIf { it.expires > System.currentTimeMillis() && it.value.isNotBlank() }
        } catch (e: Throwable) {
            null
        }
    }
    private fun persist() {
        // A null session removes the file instead of writing an empty record.
        val value = stored ?: run { file.delete(); return }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad)
        val bytes = cipher.doFinal(
            drataroJson.encodeToString(Stored.serializer(), value).toByteArray()
        )
        val output = file.startWrite()
        try {
            output.write(byteArrayOf(1) + cipher.iv + bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }
    private fun allowed(url: Url): Boolean = url.protocol == URLProtocol.HTTPS &&
        url.host.equals(origin.host, true) && url.port == origin.port

    override suspend fun get(requestUrl: Url): List<Cookie> = synchronized(this) {
        if (!active || !allowed(requestUrl)) return emptyList()
        val value = stored ?: return emptyList()
        // Expiry is checked on each read, and an expired session is cleared from memory and disk.
        if (value.expires <= System.currentTimeMillis()) {
            stored = null; file.delete(); return emptyList()
        }
        listOf(Cookie(
            "drataro_my_list_session", value.value,
            expires = GMTDate(value.expires), domain = origin.host,
            path = "/", secure = true, httpOnly = true, encoding = CookieEncoding.RAW
        ))
    }

    override suspend fun addCookie(requestUrl: Url, cookie: Cookie): Unit = synchronized(this) {
        if (!active) return
        // The domain may be absent, or may carry a leading dot, which is stripped before
        // comparing.
        if (!allowed(requestUrl) || cookie.name != "drataro_my_list_session" ||
            !cookie.secure || !cookie.httpOnly ||
            (cookie.path != null && cookie.path != "/") ||
            cookie.domain?.trimStart('.')?.equals(origin.host, true) == false
        ) return
        val seconds = cookie.maxAge
        // A max-age of 0 or a blank value acts as a logout.
        if (seconds == 0 || cookie.value.isBlank()) {
            stored = null; file.delete(); return
        }
        val now = System.currentTimeMillis()
        // Max-age wins over expires, and a cookie with neither is ignored. For example, a max-age
        // of 3600 gives now + 3,600,000 ms.
        val expires = seconds?.let { now + it * 1000L } ?: cookie.expires?.timestamp ?: return
        if (expires <= now) {
            stored = null; file.delete(); return
        }
        // Lifetime is capped at 30 days (2,592,000,000 ms), and any cached account is kept.
        stored = Stored(cookie.value, min(expires, now + 30L * 24 * 60 * 60 * 1000),
            stored?.account)
        persist()
    }

    fun cachedAccount(): Account? = synchronized(this) {
        val value = stored ?: return null
        value.account.takeIf { value.expires > System.currentTimeMillis() }
    }
    fun hasSession(): Boolean = synchronized(this) {
        stored?.expires?.let { it > System.currentTimeMillis() } == true
    }
    /**
     * Attaches an account only to an existing session, so it does nothing when no session is
     * stored.
     */
    fun remember(account: Account?) = synchronized(this) {
        if (active) {
            val current = stored ?: return@synchronized
            stored = current.copy(account = account)
            persist()
        }
    }
    fun invalidateAndClear() = synchronized(this) {
        active = false
        stored = null
        file.delete()
    }
    /**
     * Unlike invalidateAndClear, this keeps `stored` and the file, so hasSession can still report
     * true.
     */
    override fun close() { synchronized(this) { active = false } }
}
