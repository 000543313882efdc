// Stand-in for the app's API server (see README): reads /stub-data.json (catalog, accounts, player
// options, release) and signs/verifies the stand-in Google ID tokens.
package com.drataro.stubs.server

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.*

data class StubAccount(val id: String, val email: String, val name: String, val premium: Boolean)

internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.objs(k: String) = (this[k] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
internal fun JsonObject.obj(k: String) = this[k] as? JsonObject
internal fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** Kotlin values (String, Number, Boolean, null, Iterable, Map, JsonElement) as JSON. */
internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> JsonObject((v as Map<*, *>).entries.associate { it.key.toString() to json(it.value) })
}
internal fun obj(vararg pairs: Pair<String, Any?>) = json(mapOf(*pairs)) as JsonObject

object StubData {
    val root by lazy { Json.parseToJsonElement(StubData::class.java.getResource("/stub-data.json")!!.readText()).jsonObject }
    val titles get() = root.objs("titles")
    val accounts by lazy {
        root.objs("accounts").map { StubAccount(it.str("id")!!, it.str("email")!!, it.str("name")!!, it["premium"]?.jsonPrimitive?.boolean == true) }
    }
    fun title(slug: String) = titles.firstOrNull { it.str("slug") == slug }

    /** (owning title slug, durationSeconds) of every video in the catalog, by "<provider>:<videoId>". */
    val videos = LinkedHashMap<String, Pair<String, Double>>()
    /** "<type>:<id>" of every playable item: episode id, title id (slug when blank) for feature, trailer/extra id. */
    val items = LinkedHashSet<String>()

    init {
        fun walk(e: JsonElement, slug: String, type: String?) {
            if (e is JsonArray) e.forEach { walk(it, slug, type) }
            if (e !is JsonObject) return
            if (type != null) items += "$type:${e.str("id")}"
            val id = e.str("videoId") ?: e.str("video_id")
            val provider = e.str("provider") ?: e.str("video_provider")
            if (id != null && provider != null) videos.putIfAbsent("$provider:$id", slug to (e.num("durationSeconds") ?: 0.0))
            e.forEach { (k, v) -> walk(v, slug, mapOf("episodes" to "episode", "trailers" to "trailer", "extras" to "extra")[k]) }
        }
        for (t in titles) {
            items += "feature:" + t.str("id").orEmpty().ifBlank { t.str("slug") }
            walk(t, t.str("slug")!!, null)
        }
    }

    /** Player options ({"intro", "subtitles", "audio"}) of "<type>:<id>". */
    fun options(key: String) = root.obj("playerOptions")?.obj(key)
    /** A subtitle ([kind] "subtitles") or external audio track ("audio") by id. */
    fun track(kind: String, id: String) = root.obj("playerOptions")!!.values.flatMap { (it as JsonObject).objs(kind) }.firstOrNull { it.str("id") == id }
}

/** Stand-in Google ID tokens: HS256 JWTs signed with the data file's tokenSecret. */
object StubIdTokens {
    private fun mac(data: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(StubData.root.str("tokenSecret")!!.toByteArray(), "HmacSHA256")); doFinal(data.toByteArray())
    }

    /** A token for the data-file account with [email], valid for [ttlSeconds] (negative: already expired). */
    fun issue(email: String, ttlSeconds: Long = 3600): String {
        val a = requireNotNull(StubData.accounts.firstOrNull { it.email.equals(email.trim(), true) }) { "Conta desconhecida: $email" }
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64(obj("sub" to a.id, "email" to a.email, "name" to a.name, "exp" to System.currentTimeMillis() / 1000 + ttlSeconds).toString().toByteArray())
        return "$head.$body.${b64(mac("$head.$body"))}"
    }

    /** The account of a correctly signed, unexpired token for a known account, else null. */
    fun verify(token: String): StubAccount? = runCatching {
        val p = token.trim().split('.').map { Base64.getUrlDecoder().decode(it) }.also { require(it.size == 3) }
        val (head, claims) = p.take(2).map { Json.parseToJsonElement(it.decodeToString()).jsonObject }
        require(head.str("alg") == "HS256" && MessageDigest.isEqual(mac(token.trim().substringBeforeLast('.')), p[2]))
        require(claims.num("exp")!! > System.currentTimeMillis() / 1000.0)
        StubData.accounts.firstOrNull { it.id == claims.str("sub") && it.email == claims.str("email") }
    }.getOrNull()
}
