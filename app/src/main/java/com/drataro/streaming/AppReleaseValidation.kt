package com.drataro.streaming

import java.net.URI

const val DRATARO_RELEASE_CERT_SHA256 = "fce57ad1f8449fc18d9cc0b186edb53b6ceab50ba57cbde16ff250a82c397eb8"

/**
 * Checks the release metadata and its download address; throws on invalid data and
 * returns whether the release is newer than the installed one and supported on [sdk].
 */
fun AppRelease.validate(expectedPackage: String, site: String, installedCode: Long, sdk: Int): Boolean {
    require(packageName == expectedPackage) { "Pacote da atualização inválido." }
    // The declared value is lowercased first, so this constant must stay lowercase.
    require(certificateSha256.lowercase() == DRATARO_RELEASE_CERT_SHA256) { "Assinatura declarada inválida." }
    require(sha256.matches(Regex("[a-fA-F0-9]{64}"))) { "Checksum inválido." }
    // Allows 1 byte up to 100 MiB (104,857,600 bytes).
    require(bytes in 1..104_857_600) { "Tamanho de atualização inválido." }
    val updateUrl = URI(apkUrl)
    val expectedUrl = URI(site)
    // Port -1 means none given. Dot segments are refused so the path stays under /downloads/.
    require(
        updateUrl.scheme == "https" &&
            updateUrl.host == expectedUrl.host &&
            updateUrl.port in setOf(-1, 443) &&
            updateUrl.userInfo == null &&
            updateUrl.fragment == null &&
            updateUrl.query == null &&
            updateUrl.path.startsWith("/downloads/") &&
            updateUrl.path.endsWith(".apk") &&
            updateUrl.path.split('/').none { it == "." || it == ".." },
    ) { "Endereço de atualização não autorizado." }
    // A same version code returns false rather than throwing.
    return versionCode > installedCode && minSdk <= sdk
}
