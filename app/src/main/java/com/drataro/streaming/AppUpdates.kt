/*
 * Checks a remote release manifest, downloads the announced APK, verifies it against the installed
 * app and opens the system installer, reporting each stage by replacing the value in the shared
 * state flow. initialize must run first, because every other call reads app. The intended order is
 * checkForUpdate, which puts a release in state, then download, which turns it into a ready file,
 * then install. The checking and downloading flags make a second call return early while one is
 * running, and dismiss stores a version code that later automatic checks stay silent about.
 */
package com.drataro.streaming

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString

/** Checks for, downloads and installs app updates. */
object AppUpdates {
    /**
     * Set by initialize; reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var app: Context
    /**
     * Each step assigns a whole new UpdateState, so fields not passed again, such as an earlier
     * message or release, are dropped.
     */
    val state = MutableStateFlow(UpdateState())
    private var checking = false
    private var downloading = false

    fun initialize(context: Context) { app = context.applicationContext }
    private fun prefs() = app.getSharedPreferences("drataro-updates", Context.MODE_PRIVATE)
    /** The installed version code, which a release must exceed. */
    private fun installedCode() = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))

    /**
     * Redirects are disabled, so a 3xx answer is a non-200 response and fails the caller's check.
     * Identity encoding keeps the bytes read equal to the raw body. fresh is for the small
     * manifest: a 20 s read timeout and no-cache, against 60 s for the APK.
     */
    internal fun connection(url: String, fresh: Boolean = false) =
        (URL(url).openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false; connectTimeout = 20_000
            readTimeout = if (fresh) 20_000 else 60_000; setRequestProperty("Accept-Encoding", "identity")
            if (fresh) setRequestProperty("Cache-Control", "no-cache")
        }

    suspend fun checkForUpdate(manual: Boolean = false) {
        // A ready APK also blocks checks, so a finished download is not replaced by a new release.
        if (checking || downloading || state.value.ready != null) return
        checking = true
        try {
            // Automatic checks leave the current state untouched until a result is known.
            if (manual) state.value = UpdateState(checking = true)
            try {
                val release = withContext(Dispatchers.IO) {
                    val connection = connection("https://preview.app-host.example/api/app/android/test/latest", fresh = true)
                    try {
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Não foi possível verificar atualizações.")
                        val buffer = ByteArrayOutputStream(); val chunk = ByteArray(4_096)
                        connection.inputStream.use { input ->
                            while (buffer.size() <= 32_768) {
                                val read = input.read(chunk).takeIf { it >= 0 } ?: break
                                buffer.write(chunk, 0, read)
                            }
                        }
                        if (buffer.size() > 32_768) error("Resposta de atualização inválida.")
                        drataroJson.decodeFromString<AppRelease>(buffer.toByteArray().toString(Charsets.UTF_8))
                    } finally { connection.disconnect() }
                }
                val serverAccepts = release.validate(
                    app.packageName,
                    "https://preview.app-host.example/",
                    installedCode(),
                    Build.VERSION.SDK_INT,
                )
                state.value = when {
                    // A manual check shows the release even if it was dismissed. An automatic one
                    // hides it when its version code equals the stored one, and -1 means nothing
                    // was dismissed.
                    serverAccepts && (manual || prefs().getLong("dismissed", -1) != release.versionCode) -> UpdateState(release = release)
                    manual -> UpdateState(message = "Você está usando a versão mais recente disponível para este dispositivo.")
                    // Automatic checks are entirely invisible for missing, older,
                    // malformed or out-of-policy manifests.
                    else -> UpdateState()
                }
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the generic handler
                // below.
                throw error
            } catch (error: Exception) {
                // Failed automatic checks stay invisible and leave state as it was.
                if (manual) state.value = UpdateState(message = "Não foi possível verificar atualizações. Tente novamente mais tarde.")
            }
        } finally { checking = false }
    }

    /**
     * Ignored during a download so the running transfer keeps its release in state.
     */
    fun dismiss() {
        if (downloading) return
        state.value.release?.let { prefs().edit().putLong("dismissed", it.versionCode).apply() }
        state.value = UpdateState()
    }

    suspend fun download() {
        // Works only from a release already published in state.
        val release = state.value.release ?: return
        if (downloading) return
        downloading = true
        state.value = UpdateState(release = release, downloading = true)
        try {
            val apk = withContext(Dispatchers.IO) {
                // Revalidate the release before downloading it.
                check(release.validate(app.packageName, "https://preview.app-host.example/", installedCode(), Build.VERSION.SDK_INT))
                // Staging directory under the app cache, which the system may clear; install
                // checks for that.
                val root = File(app.cacheDir, "updates")
                val connection = connection(release.apkUrl)
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw UpdateTransferException(UpdateProblem.UNAVAILABLE)
                    }
                    // stageVerifiedApk reads the stream, calls active to stop on cancellation,
                    // reports byte counts through progress and runs verifyArchive on the candidate
                    // file. It returns the file that becomes ready.
                    connection.inputStream.use { input ->
                        stageVerifiedApk(
                            release = release,
                            directory = root,
                            input = input,
                            active = { coroutineContext.ensureActive() },
                            progress = { state.value = UpdateState(release = release, downloading = true, downloaded = it) },
                            verifyArchive = { candidate ->
                                state.value = UpdateState(release = release, downloading = true, downloaded = release.bytes, verifying = true)
                                verifyArchive(candidate, release)
                            },
                        )
                    }
                } finally { connection.disconnect() }
            }
            // A ready file enables install and makes checkForUpdate return early.
            state.value = UpdateState(release = release, ready = apk)
        } catch (error: CancellationException) {
            // Cancellation clears the release entirely before propagating.
            state.value = UpdateState()
            throw error
        } catch (error: Exception) {
            state.value = UpdateState(message = updateFailureMessage(error))
        } finally { downloading = false }
    }

    /**
     * Throws UpdateTransferException with ARCHIVE when the file cannot be parsed, PACKAGE for
     * another package name, VERSION for a wrong version, and leaves signer comparison to
     * verifyUpdateSigners. Below Android P only the legacy signature lists are available, so the
     * modern ones are passed as null.
     */
    internal fun verifyArchive(file: File, release: AppRelease) {
        @Suppress("DEPRECATION")
        val legacyFlags = PackageManager.GET_SIGNATURES
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            legacyFlags or PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            legacyFlags
        }
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: throw UpdateTransferException(UpdateProblem.ARCHIVE)
        if (archive.packageName != app.packageName) throw UpdateTransferException(UpdateProblem.PACKAGE)
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archive.versionCode.toLong()
        }
        // The archive must match the announced version exactly and exceed the installed version,
        // the same floor given to validate.
        if (archiveVersion != release.versionCode || archiveVersion <= installedCode()) {
            throw UpdateTransferException(UpdateProblem.VERSION)
        }
        // Read with the same flags as the archive so both signer lists come from the same kind of
        // query.
        val installed = app.packageManager.getPackageInfo(app.packageName, flags)

        verifyUpdateSigners(
            archiveModern = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive.signingInfo?.apkContentsSigners?.map { it.toByteArray() }
            } else {
                null
            },
            archiveLegacy = @Suppress("DEPRECATION") archive.signatures?.map { it.toByteArray() },
            installedModern = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installed.signingInfo?.apkContentsSigners?.map { it.toByteArray() }
            } else {
                null
            },
            installedLegacy = @Suppress("DEPRECATION") installed.signatures?.map { it.toByteArray() },
        )
    }

    /**
     * When unknown sources are not allowed, only the settings screen opens, and install has to be
     * called again after the user grants permission.
     */
    fun install(context: Context) {
        val apk = state.value.ready ?: return
        if (!apk.isFile) {
            state.value = UpdateState(message = "O arquivo não está mais disponível. Verifique a atualização novamente.")
            return
        }
        try {
            if (!context.packageManager.canRequestPackageInstalls()) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                return
            }
            // The authority is the package name plus ".updates". The read grant lets the installer
            // open the content URI without file access.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) {
            // Covers failures to build the URI or to start either activity, and points the user to
            // the Download page.
            state.value = UpdateState(message = "Não foi possível abrir o instalador. Você pode baixar a versão pela página Download.")
        }
    }
}
