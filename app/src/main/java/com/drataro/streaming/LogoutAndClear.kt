/*
 * Signs the user out in three steps: repository logout, then clearing the local authorized flag,
 * then clearing stored credentials, where a failure in that last step is ignored.
 */
package com.drataro.streaming

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager

internal suspend fun logoutAndClear(repo: DrataroRepository, context: Context) {
    repo.logout()
    context.getSharedPreferences("drataro-auth", Context.MODE_PRIVATE).edit().putBoolean("authorized", false).apply()
    // A failure here cannot undo the first two steps, which have already run.
    runCatching { CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest()) }
}
