/*
 * Signs in with a Google token, records success in shared preferences, and shows login failures in
 * the message state, holding the busy flag true throughout.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.credentials.exceptions.GetCredentialCancellationException
import java.util.concurrent.CancellationException

internal suspend fun drataroLogin(
    repo: DrataroRepository,
    context: Context,
    busyLogin: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busyLogin.value = true
    try {
        val token = googleToken(context, false)
        repo.login(token)
        context.getSharedPreferences("drataro-auth", Context.MODE_PRIVATE)
            .edit().putBoolean("authorized", true).apply()
    } catch (_: GetCredentialCancellationException) {
        // User dismissed the Google account picker. Not an error; do not show a message.
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown, and caught before the general Exception branch, so
        // cancelling the scope never shows as a login error.
        throw e
    } catch (error: Exception) {
        message.value = googleLoginError(error)
    } finally {
        // Runs on every exit path, including the rethrow, so the busy flag is always cleared.
        busyLogin.value = false
    }
}
