/*
 * Shows an in-app update dialog driven by the shared AppUpdates state flow. AppUpdateUi collects
 * that state while the lifecycle is active. It runs an update check on every start and then every
 * six hours while started. It wires the dialog's buttons to AppUpdates dismiss, download (launched
 * in a coroutine) and install with the current context. AppUpdateDialog holds no state of its own
 * and picks its buttons, title and body from the UpdateState flags in a fixed priority order.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun AppUpdateUi() {
    val state = AppUpdates.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels this block when the lifecycle falls below STARTED and runs it
        // again on return, so each return to the foreground checks at once and restarts the
        // six-hour timer.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            AppUpdates.checkForUpdate()
            while (isActive) {
                // 6 * 60 * 60 * 1000L is 21,600,000 ms, six hours, computed as a Long.
                delay(6 * 60 * 60 * 1000L)
                AppUpdates.checkForUpdate()
            }
        }
    }
    
    AppUpdateDialog(
        state = state.value,
        dismiss = AppUpdates::dismiss,
        download = { scope.launch { AppUpdates.download() } },
        install = { AppUpdates.install(context) },
    )
}

@Composable
fun AppUpdateDialog(
    state: UpdateState,
    dismiss: () -> Unit,
    download: () -> Unit,
    install: () -> Unit,
) {
    // The dialog is hidden unless there is a release, a message or a check in progress.
    if (state.release == null && state.message == null && !state.checking) return
    
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            when {
                // While checking or downloading, no confirm button is offered.
                state.checking || state.downloading -> Unit
                state.message != null -> TextButton(onClick = dismiss) { 
                    Text("Entendi") 
                }
                state.ready != null -> Button(onClick = install) { 
                    Text("Instalar") 
                }
                else -> Button(onClick = download) { 
                    Text("Baixar") 
                }
            }
        },
        dismissButton = {
            if (state.release != null && !state.downloading)
                TextButton(onClick = dismiss) { 
                    Text("Depois") 
                }
        },
        title = {
            Text(
                if (state.message != null || state.checking) 
                    "Atualização da Drataro" 
                else 
                    "Nova versão disponível"
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The branches are checked in order, so checking wins over a message, a message
                // over ready, ready over verifying, and verifying over downloading; a state
                // holding both a message and a release shows only the message.
                when {
                    state.checking -> {
                        Text("Verificando atualizações...")
                        CircularProgressIndicator(color = blue)
                    }
                    state.message != null -> Text(state.message)
                    state.ready != null -> Text(
                        "Atualização verificada e pronta. Toque em Instalar para confirmar no Android. " +
                        "Se for solicitada uma permissão, retorne aqui depois e toque novamente em Instalar."
                    )
                    state.verifying -> {
                        Text("Verificando o arquivo e a assinatura...")
                        CircularProgressIndicator(color = blue)
                    }
                    state.downloading -> {
                        Text("Baixando a versão ${state.release?.versionName}...")
                        // Progress is downloaded bytes divided by the release size, floored at 1
                        // to avoid dividing by zero; for example, 5,000,000 of 20,000,000 bytes
                        // gives 0.25, and a missing release divides by 1.
                        LinearProgressIndicator(
                            progress = { 
                                state.downloaded.toFloat() / 
                                    (state.release?.bytes ?: 1L).coerceAtLeast(1L) 
                            },
                            modifier = Modifier.fillMaxWidth(),
                            color = blue,
                        )
                    }
                    else -> {
                        Text("A versão ${state.release?.versionName} já está disponível.")
                        // Release notes are shown only when present and not blank.
                        state.release?.notes?.takeIf(String::isNotBlank)?.let { Text(it) }
                    }
                }
            }
        },
        containerColor = panel,
        titleContentColor = Color.White,
        textContentColor = Color.White,
    )
}
