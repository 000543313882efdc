// Stand-in for the app's API server (see README): generated files — placeholder PNGs, silent WAVs,
// WEBVTT subtitles and the placeholder update archive with its release record.
package com.drataro.stubs.server

import java.io.*
import java.util.zip.*
import kotlinx.serialization.json.*

/** The update the preview host offers; downloads/<apkName>.apk serves [apk], whose size and sha256 are
 *  declared unless [declaredBytes]/[declaredSha256] say otherwise. */
data class StubRelease(
    val packageName: String, val versionCode: Long, val versionName: String, val apkName: String, val certificateSha256: String,
    val minSdk: Int = 26, val notes: String = "", val apk: ByteArray = placeholderApk(packageName, versionCode, versionName),
    val declaredBytes: Long? = null, val declaredSha256: String? = null, val apkUrl: String = "https://preview.app-host.example/downloads/$apkName.apk",
) {
    fun json() = obj(
        "packageName" to packageName, "versionCode" to versionCode, "versionName" to versionName, "apkUrl" to apkUrl,
        "sha256" to (declaredSha256 ?: sha256(apk).joinToString("") { "%02x".format(it) }),
        "bytes" to (declaredBytes ?: apk.size.toLong()), "certificateSha256" to certificateSha256, "minSdk" to minSdk, "notes" to notes,
    )

    companion object {
        fun fromData() = StubData.root.obj("release")!!.let {
            StubRelease(it.str("packageName")!!, it.num("versionCode")!!.toLong(), it.str("versionName")!!, it.str("apkName")!!,
                it.str("certificateSha256")!!, it.num("minSdk")?.toInt() ?: 26, it.str("notes").orEmpty())
        }
    }
}

/** A small ZIP with a manifest-like text entry: a placeholder archive, not a signed APK. */
fun placeholderApk(packageName: String, versionCode: Long, versionName: String): ByteArray =
    ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 315_576_000_000L })
            zip.write("<manifest package=\"$packageName\" versionCode=\"$versionCode\" versionName=\"$versionName\"/>\n".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

/** A 16x16 solid-colour RGB PNG, colour taken from [key]'s hash. */
fun placeholderPng(key: String): ByteArray {
    val h = key.hashCode()
    val rgb = ByteArray(3) { (64 + (h shr 8 * it and 0xff) % 160).toByte() }
    val raw = ByteArrayOutputStream().apply { repeat(16) { write(0); repeat(16) { write(rgb) } } }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        val t = type.toByteArray()
        data.writeInt(body.size); data.write(t); data.write(body); data.writeInt(CRC32().apply { update(t); update(body) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", byteArrayOf(0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0))
    chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** A silent WAV (PCM 8 kHz, mono, 8-bit unsigned, value 128) of [seconds], generated as it is written. */
class SilentWav(seconds: Double) {
    private val size = (seconds * 8000).toLong()
    val length = 44 + size
    private val header = ByteArrayOutputStream().apply {
        fun le(v: Long, n: Int) = repeat(n) { write((v shr 8 * it).toInt() and 0xff) }
        write("RIFF".toByteArray()); le(36 + size, 4); write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(8000, 4); le(1, 2); le(8, 2); write("data".toByteArray()); le(size, 4)
    }.toByteArray()

    /** Writes bytes [from]..[to], inclusive. */
    fun write(out: OutputStream, from: Long, to: Long) {
        val buffer = ByteArray(8192)
        var pos = from
        while (pos <= to) {
            val n = minOf(8192L, to - pos + 1).toInt()
            for (i in 0 until n) buffer[i] = if (pos + i < 44) header[(pos + i).toInt()] else -128
            out.write(buffer, 0, n)
            pos += n
        }
    }
}

/** A WEBVTT file from a data-file subtitle whose cues are [startSeconds, endSeconds, text]. */
fun webVtt(subtitle: JsonObject): String = buildString {
    fun time(s: Double) = (s * 1000).toLong().let { "%02d:%02d:%02d.%03d".format(it / 3_600_000, it / 60_000 % 60, it / 1000 % 60, it % 1000) }
    append("WEBVTT\n\n")
    (subtitle["cues"] as? JsonArray).orEmpty().map { it.jsonArray }.forEachIndexed { i, c ->
        append("${i + 1}\n${time(c[0].jsonPrimitive.double)} --> ${time(c[1].jsonPrimitive.double)}\n${c[2].jsonPrimitive.content}\n\n")
    }
}
