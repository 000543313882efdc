/*
 * Obtains a Google ID token through the Credential Manager and turns sign-in failures into
 * Portuguese messages for the screen. googleToken suspends until the picker returns and throws
 * when the picker fails or yields an unexpected credential; googleLoginError maps such errors, or
 * a server refusal, to text.
 */
package com.drataro.streaming

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.ktor.client.plugins.ResponseException
import java.io.IOException

/** Asks the device's Google account picker for an ID token for this app's server. */
suspend fun googleToken(context: Context, filterByAuthorizedAccounts: Boolean): String {
    // With the filter on, only accounts that have already authorized the app are offered.
    val option = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
        .setServerClientId(context.getString(R.string.google_server_client_id))
        .build()
    val credential = CredentialManager.create(context)
        .getCredential(context, GetCredentialRequest.Builder().addCredentialOption(option).build())
        .credential
    // Any other credential type fails here with an IllegalStateException instead of a parsing
    // error.
    check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
        "Credencial Google inesperada."
    }
    return GoogleIdTokenCredential.createFrom(credential.data).idToken
}

/**
 * Any error not listed, such as a cancelled picker, gets the generic retry text.
 */
fun googleLoginError(error: Exception): String = when (error) {
    is NoCredentialException -> "Nenhuma conta Google encontrada neste aparelho."
    is GetCredentialProviderConfigurationException, is GetCredentialUnsupportedException ->
        "O login com Google não está disponível neste aparelho."
    is IOException -> "Sem conexão. Verifique sua internet e tente novamente."
    is ResponseException -> "O servidor recusou o login. Tente novamente mais tarde."
    else -> "Não foi possível entrar com Google. Tente novamente."
}
