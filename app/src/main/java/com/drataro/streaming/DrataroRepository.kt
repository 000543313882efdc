/*
 * A singleton that holds the app's networked state. It builds a Ktor OkHttp client whose cookie
 * storage carries the signed-in session, and fetches catalog, detail, list, alert and
 * watch-progress data from the site's API. Results are published through MutableStateFlows that
 * callers observe. initialize must run first, because prefs, session restore and clearSession all
 * read the lateinit Application context. Login and clearSession replace the cookie store and
 * client and bump authGeneration; calls that capture that counter drop their response if it
 * changed, so a reply meant for a previous account cannot overwrite the current one.
 */
package com.drataro.streaming

import android.app.Application
import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object DrataroRepository {
    val site = "https://streaming.example/"
    private val api = site + "api/"
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others. Nothing
     * in this object cancels the scope, so it lives as long as the object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Only refresh takes this lock, so overlapping refreshes run one after another.
     */
    private val lock = Mutex()

    private lateinit var context: Application
    private var cookies: DrataroSessionCookies? = null
    /**
     * Names the SharedPreferences file in prefs(). It is "guest" while signed out, otherwise the
     * account id, or the email when the id is blank.
     */
    private var identity = "guest"
    /**
     * At construction cookies is still null, so this first client keeps cookies in memory until
     * initialize replaces it.
     */
    private var client: HttpClient = newClient()
    /**
     * Incremented by clearSession and by login after the server confirms the account. Suspending
     * calls read it before a request and compare it afterwards.
     */
    private var authGeneration = 0

    val catalog = MutableStateFlow(CatalogState())
    val session = MutableStateFlow(Session())
    val myList = MutableStateFlow<Set<String>>(emptySet())
    val progresses = MutableStateFlow<List<WatchProgress>>(emptyList())
    /**
     * Bumped after each successful catalog refresh empties detailCache, so observers know cached
     * details were dropped.
     */
    val detailRevision = MutableStateFlow(0)
    val alerts = MutableStateFlow<Set<String>>(emptySet())
    private val detailCache = mutableMapOf<String, Title>()

    private fun newClient() = HttpClient(OkHttp) {
        // Non-2xx responses throw ResponseException, whose status refresh and restoreSession
        // inspect for 401 and 403.
        expectSuccess = true
        install(ContentNegotiation) {
            json(drataroJson)
        }
        install(HttpCookies) {
            // The storage is read when the client is built, which is why every caller assigns
            // cookies before calling newClient.
            storage = cookies ?: AcceptAllCookiesStorage()
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
        }
        defaultRequest {
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.CacheControl, "no-cache")
            header("X-Drataro-Platform", "android")
        }
    }

    internal fun launchEngagement(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    /**
     * Returns the server's token, or null when the request fails or the token is blank.
     */
    internal suspend fun beginEngagement(videoKey: String): String? = runCatching {
        client.post(api + "engagement/start") {
            contentType(ContentType.Application.Json)
            setBody(EngagementStart(videoKey))
        }.body<EngagementSession>().token.takeUnless { it.isBlank() }
    }.getOrNull()

    /**
     * Heartbeat failures are swallowed, so reporting never interrupts the caller.
     */
    internal suspend fun reportEngagement(event: EngagementBeat) {
        runCatching {
            client.post(api + "engagement/heartbeat") {
                contentType(ContentType.Application.Json)
                setBody(event)
            }
        }
    }

    fun initialize(appContext: Context) {
        // Only the first call has effect. It swaps the in-memory client for one backed by
        // DrataroSessionCookies.
        if (this::context.isInitialized) return
        // Keeps the application context, so no Activity is retained by this long-lived object.
        context = appContext.applicationContext as Application
        // Cookies gathered by the in-memory client are discarded along with it.
        client.close()
        cookies = DrataroSessionCookies(context, site)
        client = newClient()
        // The cached account makes the session show as authenticated right at startup, before
        // restoreSession checks it with the server.
        cookies?.cachedAccount()?.let { account ->
            identity = account.id.ifBlank { account.email }
            session.value = Session(authenticated = true, account = account)
        }
        restoreLocal()
    }

    /**
     * Does nothing without a store or a stored session. A confirmed account is adopted, its local
     * data reloaded and its progress synced. An unauthenticated reply clears the session, and of
     * the failures only a 401 does; a timeout, for example, leaves the cached account in place.
     */
    suspend fun restoreSession() {
        val store = cookies ?: return
        if (!store.hasSession()) return
        val generation = authGeneration
        runCatching { client.get(api + "premium/me").body<Session>() }
            .onSuccess { current ->
                if (generation != authGeneration) return
                val account = current.account
                if (current.authenticated && account != null) {
                    session.value = current
                    cookies?.remember(account)
                    identity = account.id.ifBlank { account.email }
                    restoreLocal()
                    syncProgress()
                } else clearSession()
            }
            .onFailure { error ->
                if (generation == authGeneration && (error as? ResponseException)?.response?.status?.value == 401) {
                    clearSession()
                }
            }
    }

    /**
     * Expires the WebView session cookie and bumps authGeneration before anything else, so
     * in-flight calls discard their results. It then swaps in a fresh cookie store and client,
     * resets the flows and loads the guest's local data.
     */
    private fun clearSession() {
        runCatching {
            // Failures here are ignored so the rest of the reset still runs.
            CookieManager.getInstance().setCookie(
                site,
                "drataro_my_list_session=; Path=/; Max-Age=0; Secure; HttpOnly",
            )
            CookieManager.getInstance().flush()
        }
        authGeneration++
        cookies?.invalidateAndClear()
        client.close()
        cookies = DrataroSessionCookies(context, site)
        client = newClient()
        session.value = Session()
        alerts.value = emptySet()
        identity = "guest"
        restoreLocal()
    }

    /**
     * One file per identity, e.g. "drataro-v2:guest" when signed out, so each account keeps its
     * own progress and list.
     */
    private fun prefs() = context.getSharedPreferences("drataro-v2:$identity", Context.MODE_PRIVATE)

    private fun restoreLocal() {
        // A stored value that fails to decode falls back to an empty list; the "[]" default
        // decodes to empty too.
        progresses.value = runCatching {
            drataroJson.decodeFromString<List<WatchProgress>>(
                prefs().getString("progress", "[]")!!,
            )
        }.getOrDefault(emptyList())
        // toSet copies the set, so the flow does not hold the instance SharedPreferences returned.
        myList.value = prefs().getStringSet("my-list", emptySet())!!.toSet()
    }

    private fun persistProgress() {
        prefs().edit().putString("progress", drataroJson.encodeToString(progresses.value)).apply()
    }

    suspend fun refresh(): Unit = lock.withLock {
        try {
            // The spinner shows only when no titles are loaded yet; a refresh over existing
            // content keeps it visible.
            catalog.value = catalog.value.copy(loading = catalog.value.titles.isEmpty(), error = null)
            // A failure here aborts the whole refresh into the catch below, while home and
            // collections failures just keep their previous values.
            val titles = client.get(api + "titles").body<TitlesResponse>()
            val home = runCatching { client.get(api + "home").body<HomeResponse>() }
                .getOrElse { catalog.value.home }
            val collections = runCatching {
                client.get(api + "collections").body<CollectionsResponse>().collections
            }.getOrElse { catalog.value.collections }
            catalog.value = CatalogState(
                titles = titles.titles.filter(Title::visible),
                home = home,
                collections = collections.sortedWith(CollectionOrderComparator()),
                loading = false,
            )
            detailCache.clear()
            detailRevision.value++
            if (session.value.authenticated) {
                val generation = authGeneration
                // A failed check yields null and leaves the session untouched; only an explicit
                // unauthenticated reply logs out.
                val current = runCatching { client.get(api + "premium/me") { auth() }.body<Session>() }.getOrNull()
                if (current != null && generation == authGeneration) {
                    // logout does not take the lock, so calling it while holding the non-reentrant
                    // Mutex does not deadlock.
                    if (!current.authenticated) logout()
                    else {
                        session.value = current
                        // Alerts exist only for premium accounts, so a lapsed premium clears them.
                        if (!current.premium.isPremium) alerts.value = emptySet()
                    }
                }
            }
            if (session.value.authenticated) syncProgress()
        } catch (cancellation: CancellationException) {
            // Rethrown so that a cancelled refresh is not shown as a connection error.
            throw cancellation
        } catch (error: Exception) {
            val status = (error as? ResponseException)?.response?.status?.value
            // 401 and 403 get the sign-in message; every other failure, including network errors,
            // gets the connection message.
            val message = if (status == 401 || status == 403) {
                "Acesso não autorizado. Entre na sua conta e tente novamente."
            } else "Verifique sua conexão e tente novamente."
            catalog.value = catalog.value.copy(loading = false, error = message)
        }
    }

    suspend fun detail(slug: String, fresh: Boolean = false): Title {
        // Served from the cache unless fresh is set. A missing or unpublished title throws
        // IllegalStateException and is not cached.
        if (!fresh) detailCache[slug]?.let { return it }
        val title = checkNotNull(client.get(api + "titles/" + Uri.encode(slug)).body<TitleResponse>().title) { "Conteúdo não encontrado." }
        check(title.visible()) { "Este conteúdo ainda não foi publicado." }
        detailCache[slug] = title
        identifyProgress(title)
        return title
    }

    /**
     * Gathers the video keys of the title's queue. Stored progress for those keys that carries
     * another slug, such as a blank one, is relabelled with this title's slug and persisted. When
     * nothing differs, nothing is written.
     */
    private fun identifyProgress(title: Title) {
        val keys = title.queue().map(PlaybackItem::videoKey).toSet()
        if (progresses.value.any { it.videoKey in keys && it.titleSlug != title.slug }) {
            progresses.value = progresses.value.map { progress ->
                if (progress.videoKey in keys) progress.copy(titleSlug = title.slug) else progress
            }
            persistProgress()
        }
    }

    /**
     * Loads details of available titles one at a time, letting identifyProgress fill in slugs, and
     * stops once no resumable entry lacks one. Errors for a single title are skipped, and titles
     * already in detailCache cost no request.
     */
    suspend fun resolveContinueTitles() {
        if (progresses.value.none { it.resumable() && it.titleSlug.isBlank() }) return
        for (title in catalog.value.titles.filter(Title::available)) {
            if (progresses.value.none { it.resumable() && it.titleSlug.isBlank() }) return
            runCatching { detail(title.slug) }
        }
    }

    suspend fun login(idToken: String) {
        // A fresh store and client ensure the previous session's cookies are not sent with the new
        // token. A failure of either request below throws to the caller before authGeneration
        // changes.
        client.close()
        cookies = DrataroSessionCookies(context, site)
        client = newClient()
        client.post(api + "auth/google") {
            header(HttpHeaders.Authorization, "Bearer $idToken")
        }
        val current = client.get(api + "premium/me") { auth() }.body<Session>()
        val account = current.account
        check(current.authenticated && account != null) { "O servidor não confirmou sua conta." }
        // Bumped only after the server confirms the account, so responses still pending for the
        // old identity are dropped.
        authGeneration++
        session.value = current
        cookies?.remember(account)
        identity = account.id.ifBlank { account.email }.also { name ->
            check(name.isNotBlank()) { "Conta sem identificação." }
        }
        restoreLocal()
        runCatching {
            // When the fetch fails, the account's stored list stays; either way the result is
            // written back below.
            myList.value = client.get(api + "my-list") { auth() }.body<ListResponse>().titles.toSet()
        }
        prefs().edit().putStringSet("my-list", myList.value).apply()
        runCatching { syncProgress() }
        if (current.premium.isPremium) {
            runCatching {
                alerts.value = client.get(api + "premium/alerts") { auth() }
                    .body<AlertResponse>().alerts
                    .filter { it.in_app_enabled > 0 || it.email_enabled > 0 }
                    .map { it.title_id }
                    .toSet()
            }
        }
        resolveContinueTitles()
    }

    /**
     * Cookies the session store holds for the site, or an empty list when there is no store.
     */
    internal suspend fun offlineSessionCookies(): List<Cookie> =
        cookies?.get(Url(site)) ?: emptyList()

    suspend fun logout() {
        runCatching { client.post(api + "auth/logout") { auth() } }
        clearSession()
    }

    /**
     * The path segment is "episode" for episodes, otherwise the item's mediaType.
     */
    suspend fun playerOptions(item: PlaybackItem) =
        client.get(api + "player-options/${if (item.episode) "episode" else item.mediaType}/${Uri.encode(item.id)}")
            .body<PlaybackOptions>()

    suspend fun toggleList(slug: String) {
        val generation = authGeneration
        // Toggles membership: a present slug is removed, an absent one added.
        val updated = if (slug in myList.value) myList.value - slug else myList.value + slug
        // Guests change only the local copy.
        if (!session.value.authenticated) {
            myList.value = updated
            prefs().edit().putStringSet("my-list", myList.value).apply()
            return
        }
        // Sends the whole updated set and adopts the server's returned list. A failed PUT throws
        // and leaves the list unchanged.
        val saved = client.put(api + "my-list") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(ListResponse(updated.toList()))
        }.body<ListResponse>().titles.toSet()
        if (generation != authGeneration) return
        myList.value = saved
        prefs().edit().putStringSet("my-list", saved).apply()
    }

    suspend fun toggleAlert(titleId: String) {
        val generation = authGeneration
        // Throws IllegalStateException unless the session is signed in and premium.
        check(session.value.authenticated && session.value.premium.isPremium)
        val enable = titleId !in alerts.value
        client.put(api + "premium/alerts") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(AlertWrite(titleId, enable))
        }
        if (generation != authGeneration) return
        // The local set changes only after the PUT succeeded and the account stayed the same.
        alerts.value = if (enable) alerts.value + titleId else alerts.value - titleId
    }

    /**
     * Merges server progress into local entries by videoKey. The server entry wins when the local
     * time() is not greater, and inherits the local slug if its own is blank. Example: local A at
     * 50 and remote A at 40 keeps the local one; equal values take the remote one. The result is
     * sorted by time, highest first, and capped at 100.
     */
    private suspend fun syncProgress() {
        val generation = authGeneration
        runCatching {
            val remote = client.get(api + "watch-progress?limit=100") { auth() }.body<ProgressResponse>()
            if (generation != authGeneration) return
            val merged = progresses.value.associateBy(WatchProgress::videoKey).toMutableMap()
            remote.progresses.forEach { incoming ->
                val local = merged[incoming.videoKey]
                if (local == null || local.time() <= incoming.time()) {
                    merged[incoming.videoKey] = incoming.copy(titleSlug = incoming.titleSlug.ifBlank { local?.titleSlug.orEmpty() })
                }
            }
            progresses.value = merged.values.sortedByDescending(WatchProgress::time).take(100)
            persistProgress()
        }
    }

    suspend fun saveProgress(
        item: PlaybackItem,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean = false,
    ) {
        // Positions under 3 seconds (e.g. 2_999 ms) and non-positive durations are not saved.
        if (positionMs < 3_000 || durationMs <= 0) return
        val saved = WatchProgress(
            videoKey = item.videoKey(),
            positionSeconds = positionMs / 1000.0,
            durationSeconds = durationMs / 1000.0,
            titleSlug = item.titleSlug,
            savedAt = System.currentTimeMillis(),
            completed = completed,
        )
        // The new entry goes first, replacing any older entry for the same key. It is persisted
        // locally before the network call, whose failure is ignored.
        progresses.value = (listOf(saved) + progresses.value.filterNot { it.videoKey == saved.videoKey }).take(100)
        persistProgress()
        if (!session.value.authenticated) return
        runCatching {
            client.put(api + "watch-progress") {
                auth()
                contentType(ContentType.Application.Json)
                setBody(ProgressWrite(saved.videoKey, saved.positionSeconds, saved.durationSeconds))
            }
        }
    }

    /**
     * Fire-and-forget wrapper for callers outside a coroutine; position and duration are
     * milliseconds.
     */
    fun saveProgressAsync(
        item: PlaybackItem,
        position: Long,
        duration: Long,
        completed: Boolean = false,
    ) {
        scope.launch { saveProgress(item, position, duration, completed) }
    }

    fun progressFor(item: PlaybackItem) =
        progresses.value.firstOrNull { it.videoKey == item.videoKey() && it.resumable() }

    /**
     * The resumable entry for this slug with the highest time(), or null when none exists.
     */
    fun continueFor(slug: String) =
        progresses.value
            .filter { it.titleSlug == slug && it.resumable() }
            .maxByOrNull(WatchProgress::time)

    // No extra headers: the session travels in the client's cookie storage.
    private fun HttpRequestBuilder.auth() {}

    /**
     * A storageKey maps to the API media URL; otherwise legacyPath is made absolute. The result is
     * null when neither is present or the asset is null.
     */
    fun asset(asset: Asset?) = asset?.storageKey?.let { api + "media/${Uri.encode(it)}" }
        ?: asset?.legacyPath?.let(::absolute)

    fun media(key: String?) = key?.let { api + "media/${Uri.encode(it)}" }
    fun absolute(path: String) = if (path.startsWith("https://")) path else site + path.trimStart('/')
    fun cover(title: Title) = asset(title.assets["cover"])
    /**
     * Falls back from the device-specific banner to "banner" and then to the cover; on tablets the
     * first two lookups use the same key.
     */
    fun banner(title: Title, tablet: Boolean) = asset(title.assets[if (tablet) "banner" else "banner_mobile"])
        ?: asset(title.assets["banner"])
        ?: cover(title)
    /**
     * Only the first present key is tried, so a logo_page without a usable location does not fall
     * back to the other logos.
     */
    fun logo(title: Title) = asset(title.assets["logo_page"] ?: title.assets["logo_carousel"] ?: title.assets["logo"])
    fun collectionCover(collection: Collection) =
        media(collection.coverKey) ?: collection.coverUrl?.let(::absolute)

    /**
     * Returns an empty string when no language was stored.
     */
    fun preferredAudio() = context.getSharedPreferences("drataro-player", Context.MODE_PRIVATE)
        .getString("audio-language", "")
        .orEmpty()

    fun preferAudio(language: String) {
        context.getSharedPreferences("drataro-player", Context.MODE_PRIVATE)
            .edit()
            .putString("audio-language", audioLanguage(language))
            .apply()
    }

}
