// Stand-in for the app's API server (see README): HTTPS on 127.0.0.1:443 for streaming.example,
// preview.app-host.example and stream.mux.example, answering from /stub-data.json and in-memory state.
package com.drataro.stubs.server

import com.sun.net.httpserver.*
import java.io.*
import java.net.*
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.*
import javax.net.ssl.*
import kotlinx.serialization.json.*

/** An engagement session as the server received it. */
data class EngagementRecord(val token: String, val videoKey: String, val beats: List<Beat> = emptyList()) {
    data class Beat(val sequence: Int, val totalMs: Long)
}

object StubServer {
    const val HOSTS = "streaming.example preview.app-host.example stream.mux.example"
    private const val PASS = "changeit"
    private const val COOKIE = "drataro_my_list_session"
    private const val JSON = "application/json; charset=utf-8"

    @Volatile private var server: HttpsServer? = null
    val running get() = server != null

    /** What the preview host offers; a test may replace it (wrong size, older version, ...). */
    @Volatile var release = StubRelease.fromData()

    private class AccountState(val myList: MutableList<String> = ArrayList(), val alerts: MutableSet<String> = LinkedHashSet(),
        val progress: MutableMap<String, JsonObject> = LinkedHashMap())
    private val sessions = ConcurrentHashMap<String, String>()
    private val states = ConcurrentHashMap<String, AccountState>()
    private val engagement = LinkedHashMap<String, EngagementRecord>()

    /** The engagement sessions received so far, oldest first. */
    val engagements: List<EngagementRecord> get() = synchronized(engagement) { engagement.values.toList() }

    /** Forgets sessions, per-account state and engagement, and restores the data-file release. */
    fun reset() { sessions.clear(); states.clear(); synchronized(engagement) { engagement.clear() }; release = StubRelease.fromData() }

    /** Starts once per class loader; returns quietly if 127.0.0.1:443 is taken (by an earlier class loader's server). */
    @Synchronized fun start(dir: File = File(System.getProperty("stub.dir", "target/stub"))) {
        if (server != null) return
        prepare(dir)
        val store = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }
        // Default provider: under Robolectric Conscrypt comes first, and a "SunJSSE" context resets every connection.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 64)
        } catch (_: BindException) { return }
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        s.createContext("/", ::handle)
        s.start()
        server = s
    }

    @Synchronized fun stop() { server?.stop(0); server = null }

    /** Creates, or reuses, server.p12, truststore.p12 and hosts in [dir]. */
    fun prepare(dir: File) {
        val (keys, trust, cert) = listOf("server.p12", "truststore.p12", "server.crt").map { File(dir.apply { mkdirs() }, it) }
        if (!keys.isFile || !trust.isFile) {
            listOf(keys, trust, cert).forEach(File::delete)
            val store = arrayOf("-alias", "stub", "-storetype", "PKCS12", "-storepass", PASS)
            keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=streaming.example",
                "-ext", "SAN=" + HOSTS.replace(" ", ",dns:").let { "dns:$it" }, "-keystore", keys.path, "-keypass", PASS, *store)
            keytool("-exportcert", "-rfc", "-keystore", keys.path, "-file", cert.path, *store)
            keytool("-importcert", "-noprompt", "-file", cert.path, "-keystore", trust.path, *store)
        }
        File(dir, "hosts").takeUnless { it.isFile }?.writeText("127.0.0.1 $HOSTS\n")
    }

    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", *args).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "keytool: $out" }
    }

    private class Fail(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val type: String, val length: Long, val headers: Array<out Pair<String, String>>, val write: (OutputStream) -> Unit)

    private fun bytes(type: String, body: ByteArray, status: Int = 200, vararg headers: Pair<String, String>) =
        Reply(status, type, body.size.toLong(), headers) { it.write(body) }
    private fun ok(body: Any?, vararg headers: Pair<String, String>) = bytes(JSON, json(body).toString().toByteArray(), 200, *headers)
    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)
    private fun bad(): Nothing = fail(400, "Pedido inválido.")
    private fun missing(): Nothing = fail(404, "Não encontrado.")

    private fun handle(ex: HttpExchange) {
        try {
            val r = try { route(ex) ?: missing() } catch (e: Fail) { bytes(JSON, obj("error" to e.message).toString().toByteArray(), e.status) }
            ex.responseHeaders.add("Content-Type", r.type)
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(r.status, if (r.length == 0L) -1 else r.length)
            if (r.length > 0) r.write(ex.responseBody)
        } catch (e: Exception) {
            if (e !is IOException) runCatching { ex.sendResponseHeaders(500, -1) }.also { e.printStackTrace() }
        } finally { ex.close() }
    }

    private fun decode(raw: String): String = URLDecoder.decode(raw.replace("+", "%2B"), Charsets.UTF_8)
    private fun query(ex: HttpExchange) = ex.requestURI.rawQuery.orEmpty().split('&')
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    private fun body(ex: HttpExchange) = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull() ?: bad()
    private fun token() = b64(ByteArray(24).also(SecureRandom()::nextBytes))

    private fun route(ex: HttpExchange): Reply? {
        val path = ex.requestURI.rawPath.removePrefix("/")
        val get = ex.requestMethod == "GET"
        return when (ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()) {
            "streaming.example" -> api(ex, ex.requestMethod, path)
            "preview.app-host.example" -> release.let {
                if (get && path == "api/app/android/test/latest") ok(it.json())
                else if (get && path == "downloads/${it.apkName}.apk") bytes("application/vnd.android.package-archive", it.apk) else null
            }
            "stream.mux.example" -> if (get && path.endsWith(".wav")) wav(ex, decode(path.removeSuffix(".wav"))) else null
            else -> null
        }
    }

    private fun summary(title: JsonObject) = JsonObject(title - setOf("seasons", "trailers", "extras"))
    private fun sessionJson(a: StubAccount) = obj("authenticated" to true,
        "account" to obj("id" to a.id, "email" to a.email, "name" to a.name), "premium" to obj("isPremium" to a.premium))
    private fun cookie(ex: HttpExchange) = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map(String::trim)
        .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
    private fun account(ex: HttpExchange) = cookie(ex)?.let(sessions::get)?.let { id -> StubData.accounts.first { it.id == id } }
    private fun <T> withState(ex: HttpExchange, block: (AccountState) -> T): T =
        states.getOrPut((account(ex) ?: fail(401, "Sem sessão.")).id, ::AccountState).let { synchronized(it) { block(it) } }

    private fun api(ex: HttpExchange, method: String, path: String): Reply? = when ("$method $path") {
        "GET api/titles" -> ok(mapOf("version" to StubData.root.str("version"), "titles" to StubData.titles.map(::summary)))
        "GET api/home" -> ok(mapOf("version" to StubData.root.str("version")) +
            StubData.root.obj("home")!!.mapValues { (_, slugs) -> slugs.jsonArray.mapNotNull { StubData.title(it.jsonPrimitive.content)?.let(::summary) } })
        "GET api/collections" -> ok(mapOf("collections" to StubData.root["collections"]))
        "POST api/auth/google" -> {
            val a = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.let { StubIdTokens.verify(it.substring(7)) }
                ?: fail(401, "Token do Google inválido.")
            val session = token().also { sessions[it] = a.id }
            ok(sessionJson(a), "Set-Cookie" to "$COOKIE=$session; Path=/; Max-Age=2592000; Secure; HttpOnly")
        }
        "POST api/auth/logout" -> withState(ex) {
            sessions.remove(cookie(ex))
            ok(mapOf("authenticated" to false), "Set-Cookie" to "$COOKIE=; Path=/; Max-Age=0; Secure; HttpOnly")
        }
        "GET api/premium/me" -> ok(account(ex)?.let(::sessionJson) ?: mapOf("authenticated" to false))
        "GET api/my-list", "PUT api/my-list" -> withState(ex) { s ->
            if (method == "PUT") {
                val titles = (body(ex)["titles"] as? JsonArray ?: bad()).map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: bad() }
                s.myList.clear(); s.myList += titles.filter(String::isNotBlank).distinct()
            }
            ok(mapOf("titles" to s.myList))
        }
        "GET api/premium/alerts", "PUT api/premium/alerts" -> withState(ex) { s ->
            if (method == "PUT") {
                if (account(ex)?.premium != true) fail(403, "Só para assinantes.")
                val b = body(ex)
                val id = b.str("titleId")?.takeIf { id -> StubData.titles.any { it.str("id") == id } } ?: missing()
                if ((b["enabled"] as? JsonPrimitive)?.booleanOrNull ?: bad()) s.alerts += id else s.alerts -= id
            }
            ok(mapOf("alerts" to s.alerts.map { mapOf("title_id" to it, "in_app_enabled" to 1, "email_enabled" to 0) }))
        }
        "GET api/watch-progress" -> withState(ex) { s ->
            ok(mapOf("progresses" to s.progress.values.reversed().take(query(ex)["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 100)))
        }
        "PUT api/watch-progress" -> withState(ex) { s ->
            val b = body(ex)
            val key = b.str("videoKey")?.takeIf(String::isNotBlank) ?: bad()
            val (position, duration) = listOf("positionSeconds", "durationSeconds").map { b.num(it)?.takeIf { n -> n.isFinite() && n >= 0 } ?: bad() }
            val p = obj("videoKey" to key, "positionSeconds" to position, "durationSeconds" to duration,
                "titleSlug" to StubData.videos[key]?.first.orEmpty(), "updatedAt" to Instant.now().toString(), "completed" to (position >= duration - 18))
            s.progress.remove(key); s.progress[key] = p
            ok(mapOf("progress" to p))
        }
        "POST api/engagement/start" -> {
            val record = EngagementRecord(token(), body(ex).str("videoKey")?.takeIf(String::isNotBlank) ?: bad())
            synchronized(engagement) { engagement[record.token] = record }
            ok(mapOf("token" to record.token))
        }
        "POST api/engagement/heartbeat" -> {
            val b = body(ex)
            val beat = EngagementRecord.Beat(b.num("sequence")?.toInt() ?: bad(), b.num("totalMs")?.toLong() ?: bad())
            synchronized(engagement) {
                val r = engagement[b.str("token")] ?: missing()
                val last = r.beats.lastOrNull() ?: EngagementRecord.Beat(0, 0)
                if (beat.sequence != last.sequence + 1 || beat.totalMs < last.totalMs) fail(409, "Batida fora de ordem.")
                engagement[r.token] = r.copy(beats = r.beats + beat)
            }
            ok(mapOf("sequence" to beat.sequence, "totalMs" to beat.totalMs))
        }
        "GET offline/", "GET offline" -> offline(ex)
        else -> when {
            method != "GET" -> null
            path.startsWith("api/titles/") -> ok(mapOf("title" to (StubData.title(decode(path.substring(11))) ?: missing())))
            path.startsWith("api/player-options/") -> playerOptions(decode(path.substring(19)).replaceFirst('/', ':'))
            path.startsWith("api/subtitles/") && path.endsWith(".vtt") ->
                StubData.track("subtitles", decode(path.substring(14).removeSuffix(".vtt")))?.let { bytes("text/vtt; charset=utf-8", webVtt(it).toByteArray()) }
            path.startsWith("api/media/") -> bytes("image/png", placeholderPng(decode(path.substring(10))))
            path.startsWith("assets/") -> bytes("image/png", placeholderPng(decode(path)))
            else -> null
        }
    }

    private fun playerOptions(key: String): Reply {
        if (key !in StubData.items) missing()
        val o = StubData.options(key)
        fun tracks(kind: String, url: (String?) -> String, mime: (JsonObject) -> String) = o?.objs(kind).orEmpty().map {
            mapOf("id" to it.str("id"), "name" to it.str("name"), "languageCode" to it.str("languageCode"), "url" to url(it.str("id")), "mimeType" to mime(it))
        }
        return ok(mapOf("subtitleTracks" to tracks("subtitles", { "api/subtitles/$it.vtt" }) { "text/vtt" })
            + listOfNotNull(o?.obj("intro")?.let { "intro" to it })
            + mapOf("externalAudioTracks" to tracks("audio", { "https://stream.mux.example/audio/$it.wav" }) { it.str("mimeType") ?: "audio/wav" }))
    }

    /** The offline downloads page; with monitor=1 and a session it reports the account's (empty) saved list. */
    private fun offline(ex: HttpExchange): Reply {
        val state = account(ex)?.takeIf { query(ex)["monitor"] == "1" }?.let {
            obj("drataroTransfer" to 5, "subject" to b64(sha256(it.email.trim().lowercase().toByteArray())), "saved" to emptyList<String>())
        }
        return bytes("text/html; charset=utf-8", ("<!doctype html><html lang=\"pt-BR\"><meta charset=\"utf-8\"><title>Downloads offline</title><h1>Downloads offline</h1>" +
            (state?.let { "<script>window.DrataroDownloads?.onState(${JsonPrimitive(it.toString())})</script>" } ?: "<p>Nenhum download.</p>")).toByteArray())
    }

    /** stream.mux.example/<playbackId>.wav and audio/<trackId>.wav, with byte ranges. */
    private fun wav(ex: HttpExchange, name: String): Reply? {
        // Each Mux playback ID (and each audio track) is answered with a silent WAV whose length
        // comes from the catalog duration, unlike Mux's own stream host, which delivers an HLS
        // playlist and segments for a playback ID. Any token query parameter on the request is
        // never read here, whereas Mux checks that token for signed playback IDs.
        val seconds = if (name.startsWith("audio/")) StubData.track("audio", name.substring(6))?.num("durationSeconds") else StubData.videos["mux:$name"]?.second
        val w = SilentWav(seconds?.takeIf { it > 0 } ?: return null)
        val (a, b) = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim())?.destructured }
            ?: return Reply(200, "audio/wav", w.length, arrayOf("Accept-Ranges" to "bytes")) { w.write(it, 0, w.length - 1) }
        val from = if (a.isEmpty()) w.length - (b.toLongOrNull() ?: 0) else a.toLong()
        val to = if (a.isEmpty() || b.isEmpty()) w.length - 1 else minOf(b.toLong(), w.length - 1)
        if (from < 0 || from > to) return bytes("audio/wav", ByteArray(0), 416, "Content-Range" to "bytes */${w.length}")
        return Reply(206, "audio/wav", to - from + 1, arrayOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $from-$to/${w.length}")) { w.write(it, from, to) }
    }
}

/** Runs the stand-in server alone until killed. */
fun main() {
    val dir = File(System.getProperty("stub.dir", "target/stub")).absoluteFile
    StubServer.start(dir)
    if (!StubServer.running) { System.err.println("127.0.0.1:443 já está em uso."); kotlin.system.exitProcess(1) }
    println("127.0.0.1:443 (${StubServer.HOSTS})\nhosts: ${File(dir, "hosts")}\ntruststore: ${File(dir, "truststore.p12")} (changeit)")
    Thread.currentThread().join()
}
