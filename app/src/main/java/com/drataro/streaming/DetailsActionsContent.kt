/*
 * Renders the action row of a title's details screen inside a flow row. The row holds a play or
 * resume button, an offline button for non-series titles whose resume video uses the "mux"
 * provider, a list toggle, and an alert toggle for authenticated premium sessions. Every input is
 * fixed when the object is built, but session and alerts are read through State, so Compose
 * recomposes the row when they change. Both toggles launch repository calls on the given scope and
 * report any failure through onError with a fixed message.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Downloading
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * saved and transfers are plain collections, so the row only reflects their changes when a new
 * instance is built with updated values.
 */
internal class DetailsActionsContent(
    private val resumeIndex: Int,
    private val title: Title,
    private val context: Context,
    private val queue: List<PlaybackItem>,
    private val resumeItem: PlaybackItem?,
    private val transfers: Map<String, OfflineTransfer>,
    private val scope: CoroutineScope,
    private val repo: DrataroRepository,
    private val onError: (String) -> Unit,
    private val last: WatchProgress?,
    private val saved: Set<String>,
    private val session: State<Session>,
    private val alerts: State<Set<String>>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // The play button needs a non-negative queue index and an available title, and tapping it
        // opens playback of queue starting at resumeIndex.
        if (resumeIndex >= 0 && title.available()) {
            Button(
                { context.openPlayback(queue, resumeIndex) },
                modifier = Modifier.height(48.dp),
                shape = RoundedCornerShape(15.dp),
            ) {
                Icon(Icons.Default.PlayArrow, null)
                Spacer(Modifier.width(8.dp))
                // With saved progress, positionSeconds is scaled to milliseconds before clock
                // formats it, so 90 becomes 90000. Without progress the label is the fixed start
                // text.
                Text(
                    last?.let { "Continuar ${clock((it.positionSeconds * 1000).toLong())}" } ?: "Assistir agora",
                )
            }
        }
        // This check also proves resumeItem is non-null, which lets the key lookup and the click
        // lambda use it directly.
        if (title.type != "series" && resumeItem?.video?.provider == "mux") {
            // Null when no transfer has been started for the resume item under its offline key.
            val transfer = transfers[offlineKey(resumeItem)]
            OutlinedButton(
                {
                    // Only preselect the item when it has no transfer yet
                    context.openOfflineDownloads(resumeItem.takeIf { transfer == null })
                },
            ) {
                // The downloading icon shows whenever any transfer exists, including completed or
                // failed ones.
                Icon(
                    if (transfer == null) Icons.Default.Download else Icons.Default.Downloading,
                    null,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    when (transfer?.status) {
                        OfflineStatus.COMPLETED -> "Offline"
                        OfflineStatus.DOWNLOADING -> "Baixando ${transfer.progress}%"
                        OfflineStatus.QUEUED, OfflineStatus.PAUSED -> "Offline ${transfer.progress}%"
                        OfflineStatus.FAILED -> "Tentar offline"
                        OfflineStatus.REMOVED, null -> "Baixar"
                    },
                )
            }
        }
        // The list toggle is always shown, and its label and icon come from saved rather than from
        // the result of toggleList.
        Button(
            { scope.launch { runCatching { repo.toggleList(title.slug) }.onFailure { onError("Falha ao salvar conteúdo.") } } },
            modifier = Modifier.height(48.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = secondaryButton, contentColor = ink),
        ) {
            // saved holds slugs, so membership is checked by title.slug for both the icon and the
            // label.
            Icon(if (saved.contains(title.slug)) Icons.Default.Check else Icons.Default.Add, null)
            Spacer(Modifier.width(8.dp))
            Text(if (saved.contains(title.slug)) "Na lista" else "Minha lista")
        }
        // The alert button appears only when the session is both authenticated and premium.
        if (session.value.authenticated && session.value.premium.isPremium) {
            FilledIconButton(
                {
                    scope.launch {
                        // Alerts are keyed by title.id, while the list uses the slug.
                        runCatching { repo.toggleAlert(title.id) }
                            .onFailure { onError("Não foi possível alterar sua notificação.") }
                    }
                },
                modifier = Modifier.size(48.dp),
                shape = RoundedCornerShape(15.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = secondaryButton,
                    contentColor = ink,
                ),
            ) {
                Icon(
                    if (alerts.value.contains(title.id)) {
                        Icons.Default.Notifications
                    } else {
                        Icons.Outlined.Notifications
                    },
                    contentDescription = "Notificações de novos episódios",
                )
            }
        }
    }

}
