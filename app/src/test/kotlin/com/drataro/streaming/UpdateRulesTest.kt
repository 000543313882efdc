/*
 * Plain JUnit tests of the update rules: AppRelease.validate decides whether a release may be
 * offered, stageVerifiedApk copies a download into a directory and keeps it only if size, checksum
 * and the archive check pass, verifyUpdateSigners judges signer lists, and updateFailureMessage
 * turns errors into text. The fixture release is built from a 200 000-byte array and that array's
 * own SHA-256, so it is valid as given and each case breaks one field.
 */
package com.drataro.streaming

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    private val site = "https://preview.app-host.example/"
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Lowercase hex, two digits per byte; the uppercase certificate case below shows that letter
     * case is ignored there.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val release = AppRelease(
        "com.drataro.streaming", 24, "1.1.0", site + "downloads/drataro-1.1.0.apk", sha, apk.size.toLong(),
        DRATARO_RELEASE_CERT_SHA256,
    )

    /**
     * Validates for package com.drataro.streaming, the site, installed version code 23 and device
     * SDK 35 unless another is given.
     */
    private fun valid(candidate: AppRelease, sdk: Int = 35) = candidate.validate("com.drataro.streaming", site, 23, sdk)

    @Test fun validateAcceptsNewerSupportedReleasesAndRefusesForeignOnes() {
        assertTrue(valid(release))
        assertTrue(valid(release.copy(certificateSha256 = DRATARO_RELEASE_CERT_SHA256.uppercase())))
        // A release that is not newer, or that needs a higher SDK, gives false, while a foreign or
        // malformed one throws IllegalArgumentException.
        assertFalse(valid(release.copy(versionCode = 23)))
        assertFalse(valid(release.copy(minSdk = 36)))
        // Refused: size 0 or 104 857 601 (one byte over 100 MiB), and any APK URL that is not
        // https on the site's host and port, or that has user info, dot segments, a query, a path
        // outside downloads/ or no .apk ending.
        listOf(
            release.copy(packageName = "com.other.app"),
            release.copy(certificateSha256 = "0".repeat(64)),
            release.copy(sha256 = "xyz"),
            release.copy(bytes = 0),
            release.copy(bytes = 104_857_601),
            release.copy(apkUrl = "http://preview.app-host.example/downloads/a.apk"),
            release.copy(apkUrl = "https://other.example/downloads/a.apk"),
            release.copy(apkUrl = "https://preview.app-host.example:8443/downloads/a.apk"),
            release.copy(apkUrl = "https://user@preview.app-host.example/downloads/a.apk"),
            release.copy(apkUrl = "https://preview.app-host.example/downloads/../a.apk"),
            release.copy(apkUrl = "https://preview.app-host.example/files/a.apk"),
            release.copy(apkUrl = "https://preview.app-host.example/downloads/a.zip"),
            release.copy(apkUrl = "https://preview.app-host.example/downloads/a.apk?v=2"),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { valid(it) } }
    }

    @Test fun stageVerifiedApkKeepsOnlyAVerifiedFileOfTheDeclaredSizeAndChecksum() {
        val dir = Files.createTempDirectory("updates").toFile()
        var verified: java.io.File? = null
        var reported = 0L
        // progress receives the number of bytes copied so far, and the trailing lambda,
        // verifyArchive, receives the staged file.
        val staged = stageVerifiedApk(release, dir, ByteArrayInputStream(apk), progress = { reported = it }) { verified = it }
        assertEquals(staged, verified)
        assertTrue(staged.name.endsWith(".apk"))
        assertTrue(staged.readBytes().contentEquals(apk))
        assertEquals(apk.size.toLong(), reported)
        assertEquals(listOf(staged), dir.listFiles()!!.toList())
        staged.delete()

        fun problem(input: ByteArray, declared: AppRelease = release, verify: (java.io.File) -> Unit = {}): UpdateProblem {
            val error = assertThrows(UpdateTransferException::class.java) {
                stageVerifiedApk(declared, dir, ByteArrayInputStream(input), verifyArchive = verify)
            }
            // Each failure must leave the directory empty.
            assertEquals(emptyList<java.io.File>(), dir.listFiles()!!.toList())
            return error.problem
        }
        // One byte short or one byte over is INCOMPLETE, while the same length with other bytes is
        // CHECKSUM.
        assertEquals(UpdateProblem.INCOMPLETE, problem(apk.copyOf(apk.size - 1)))
        assertEquals(UpdateProblem.INCOMPLETE, problem(apk + byteArrayOf(1)))
        assertEquals(UpdateProblem.CHECKSUM, problem(apk.reversedArray()))
        assertEquals(UpdateProblem.ARCHIVE, problem(apk) { throw UpdateTransferException(UpdateProblem.ARCHIVE) })
    }

    @Test fun verifyUpdateSignersRefusesUnreadableForeignAndSeveralSigners() {
        fun problem(modern: List<ByteArray>?, legacy: List<ByteArray>?) = assertThrows(UpdateTransferException::class.java) {
            verifyUpdateSigners(modern, legacy, listOf(byteArrayOf(1)), null)
        }.problem
        assertEquals(UpdateProblem.SIGNATURE_UNREADABLE, problem(null, null))
        assertEquals(UpdateProblem.SIGNATURE_UNREADABLE, problem(emptyList(), emptyList()))
        // Empty modern signers fall back to the legacy ones, which are read and then refused.
        assertEquals(UpdateProblem.SIGNATURE, problem(emptyList(), listOf(byteArrayOf(1, 2))))
        // Two modern signers are refused even though one of them equals the single entry passed
        // third.
        assertEquals(UpdateProblem.SIGNATURE, problem(listOf(byteArrayOf(1), byteArrayOf(2)), null))
    }

    @Test fun updateFailureMessageExplainsEachFailureKind() {
        assertEquals(UpdateProblem.CHECKSUM.explanation, updateFailureMessage(UpdateTransferException(UpdateProblem.CHECKSUM)))
        // SocketTimeoutException is itself an IOException, yet it gets the TIMEOUT text.
        assertEquals(UpdateProblem.TIMEOUT.explanation, updateFailureMessage(SocketTimeoutException()))
        assertEquals(UpdateProblem.NETWORK.explanation, updateFailureMessage(IOException()))
        assertTrue(updateFailureMessage(IllegalStateException()).startsWith("Não foi possível preparar a atualização."))
    }
}
