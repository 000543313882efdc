/*
 * Guards update installation by signing certificate. The downloaded archive must have exactly one
 * signer whose SHA-256 equals a fixed value, and the installed app must have exactly one
 * byte-identical signer. The first failed check throws UpdateTransferException with its
 * UpdateProblem; a normal return means all checks passed.
 */
package com.drataro.streaming

import java.security.MessageDigest

/** SHA-256 of the only signing certificate accepted for updates. */
private const val SigningKeySha256 =
    "a470d0ea5e53efe036aff1b0d79e249165268dfc65a2dbc9efe4fb70e03a3b7f"

/** Prefers non-empty modern signers over legacy ones and drops duplicates. */
fun currentUpdateSigners(
    modern: List<ByteArray>?,
    legacy: List<ByteArray>?,
): List<ByteArray> =
    (modern?.takeIf { it.isNotEmpty() } ?: legacy.orEmpty())
        .distinctBy { it.toList() }

fun verifyUpdateSigners(
    archiveModern: List<ByteArray>?,
    archiveLegacy: List<ByteArray>?,
    installedModern: List<ByteArray>?,
    installedLegacy: List<ByteArray>?,
) {
    val candidate = currentUpdateSigners(archiveModern, archiveLegacy)
    if (candidate.isEmpty()) {
        throw UpdateTransferException(UpdateProblem.SIGNATURE_UNREADABLE)
    }
    // The digest is rendered as lowercase two-digit hex to match the constant; several signers are
    // refused even if one matches.
    if (
        candidate.size != 1 ||
        MessageDigest.getInstance("SHA-256")
            .digest(candidate.single()).joinToString("") { "%02x".format(it) } != SigningKeySha256
    ) throw UpdateTransferException(UpdateProblem.SIGNATURE)

    val installed = currentUpdateSigners(installedModern, installedLegacy)
    if (installed.isEmpty()) {
        throw UpdateTransferException(UpdateProblem.INSTALLED_SIGNATURE_UNREADABLE)
    }
    // Compares raw certificate bytes, so installed and archive signers must be the very same
    // certificate.
    if (installed.size != 1 || !installed.single().contentEquals(candidate.single())) {
        throw UpdateTransferException(UpdateProblem.INSTALLED_SIGNATURE)
    }
}
