/*
 * Shows one title's detail page and keeps it in step with the repository. A launched effect loads
 * the title for the slug and loads again whenever the repository's detail revision changes, while
 * the session, list, alert and progress flows feed the action row. Until a title arrives the
 * screen shows a back button with a spinner or an error; after that a single lazy column holds the
 * header, facts, actions and section tabs, then either one season's episodes or the trailer or
 * extra videos. Section and season choices are remembered per slug.
 */
package com.drataro.streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import io.ktor.client.plugins.ResponseException

/** A title's details: artwork and facts, the action row, and its episodes, trailers and extras. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailsScreen(slug: String, onBack: () -> Unit) {
    val repo = DrataroRepository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val revision by repo.detailRevision.collectAsStateWithLifecycle()
    val session = repo.session.collectAsStateWithLifecycle()
    val alerts = repo.alerts.collectAsStateWithLifecycle()
    val saved by repo.myList.collectAsStateWithLifecycle()
    val progresses by repo.progresses.collectAsStateWithLifecycle()
    // Title and failure reset when the slug changes, so a new title starts from the spinner
    // instead of showing the previous one.
    var title by remember(slug) { mutableStateOf<Title?>(null) }
    var failure by remember(slug) { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") }
    // Loads again, bypassing the cache, whenever the catalog's detail revision changes.
    LaunchedEffect(slug, revision) {
        // The first load passes fresh = false because title is still null; runs for a later
        // revision pass true. A failed reload keeps the shown title and only sets failure, which
        // is drawn only while no title is loaded.
        runCatching { repo.detail(slug, fresh = title != null) }
            .onSuccess { title = it; failure = null }
            .onFailure { error ->
                failure = when {
                    // Ktor's ResponseException extends IllegalStateException, so the second branch
                    // excludes it: a 404 gets the not-found text, while a 500 falls through to the
                    // connection text. Other IllegalStateExceptions show their own message.
                    error is ResponseException && error.response.status.value == 404 -> "Conteúdo não encontrado."
                    error is IllegalStateException && error !is ResponseException -> error.message
                    else -> "Verifique sua conexão e tente novamente."
                }
            }
    }
    val current = title
    // With no title yet: the failure text and a back button if loading failed, otherwise a
    // spinner.
    if (current == null) {
        Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(onBack, Modifier.align(Alignment.Start)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
            failure?.let {
                ScreenMessage(it)
                Button(onBack) { Text("Voltar") }
            } ?: CircularProgressIndicator(color = blue)
        }
        return
    }
    // A width of 600 dp or more counts as a tablet, which gets taller artwork.
    val tablet = LocalConfiguration.current.screenWidthDp >= 600
    val queue = remember(current) { current.queue() }
    // Saved progress counts only if its video is still in this title's queue; otherwise resuming
    // starts at the head of the queue.
    val last = remember(progresses, current) { repo.continueFor(current.slug) }
        ?.takeIf { progress -> queue.any { it.videoKey() == progress.videoKey } }
    // Example: with a three-item queue and progress on the second item, resumeIndex is 1; without
    // usable progress it is 0; an empty queue gives -1, so getOrNull passes null as the item to
    // resume.
    val resumeIndex = last?.let { progress -> queue.indexOfFirst { it.videoKey() == progress.videoKey } }
        ?: if (queue.isEmpty()) -1 else 0
    val transfers = rememberOfflineTransfers(session.value.account?.email.orEmpty())
    val series = current.type == "series"
    // Series open on episodes and other types on trailers, since only series get an episodes
    // section.
    val selectedSection = remember(current.slug) { mutableStateOf(if (series) "episodes" else "trailers") }
    val seasons = current.seasons.sortedBy { it.number }
    var seasonNumber by remember(current.slug) {
        // Starts on the lowest-numbered released season, else the lowest-numbered season, else 1
        // when there are no seasons; seasons were sorted by number above.
        mutableIntStateOf((seasons.firstOrNull { it.isReleased } ?: seasons.firstOrNull())?.number ?: 1)
    }

    LazyColumn(Modifier.fillMaxSize().testTag("details")) {
        item(key = "top") {
            Box(Modifier.fillMaxWidth().height(if (tablet) 420.dp else 300.dp)) {
                AsyncImage(
                    repo.banner(current, tablet), null, Modifier.fillMaxSize().background(panel), contentScale = ContentScale.Crop,
                )
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, ink))))
                IconButton(onBack, Modifier.padding(8.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
                val logo = repo.logo(current)
                Box(Modifier.align(Alignment.BottomStart).padding(20.dp)) {
                    if (logo != null) AsyncImage(logo, current.title, Modifier.height(80.dp).widthIn(max = 280.dp))
                    else Text(current.title, style = MaterialTheme.typography.headlineMedium)
                }
            }
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    current.year?.let { Text("$it", color = CineastePalette.TextMuted) }
                    if (current.genres.isNotEmpty()) Text(current.genres.joinToString(" · "), color = CineastePalette.TextMuted)
                    // A rating image takes precedence over the text label; the label, or
                    // "Classificação", becomes its content description.
                    current.ratingImagePath()?.let {
                        AsyncImage(repo.absolute(it), current.classification_label ?: "Classificação", Modifier.height(28.dp))
                    } ?: current.classification_label?.let { Text(it) }
                }
                if (current.descriptors.isNotEmpty()) Text(current.descriptors.joinToString(", "), color = CineastePalette.TextMuted)
                current.comingSoonLabel()?.let { Text(it, color = blue, style = MaterialTheme.typography.titleMedium) }
                // Falls back to the synopsis when the description is blank.
                Text(current.description.ifBlank { current.synopsis })
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The action row gets the resume index and item, downloads, saved list, alerts
                    // and session, and reports results through the message callback shown below in
                    // red.
                    with(
                        DetailsActionsContent(
                            resumeIndex, current, context, queue, queue.getOrNull(resumeIndex), transfers, scope, repo,
                            { message = it }, last, saved, session, alerts,
                        ),
                    ) { Content() }
                }
                if (message.isNotEmpty()) Text(message, color = Color(0xFFFF8A80))
                Row {
                    // Section keys double as the values stored in selectedSection; series get
                    // "episodes" ahead of trailers and extras.
                    val sections = (if (series) listOf("episodes" to "Episódios") else emptyList()) +
                        listOf("trailers" to "Trailers", "extras" to "Extras")
                    sections.forEach { (key, label) ->
                        TextButton({ selectedSection.value = key }) {
                            Text(label, color = if (selectedSection.value == key) blue else CineastePalette.TextMuted)
                        }
                    }
                }
            }
        }
        // Everything after the header depends on the section: season tabs with episodes, or
        // trailer or extra videos.
        if (selectedSection.value == "episodes") {
            item(key = "seasons") {
                Row(Modifier.padding(horizontal = 12.dp)) {
                    seasons.forEach { season ->
                        TextButton({ seasonNumber = season.number }) {
                            Text("Temporada ${season.number}", color = if (season.number == seasonNumber) blue else CineastePalette.TextMuted)
                        }
                    }
                }
            }
            // A season number with no match yields an empty episode list rather than an error;
            // episodes are sorted by number and keyed by id.
            val season = seasons.firstOrNull { it.number == seasonNumber }
            val episodes = season?.episodes.orEmpty().sortedBy { it.number }
            items(
                episodes.size,
                key = ItemKeyLambda({ (it as Episode).id }, episodes),
                contentType = ItemContentTypeLambda(NullContentTypeLambda, episodes),
            ) { EpisodeItem(episodes, current, season, queue, context, repo, transfers)(this, it) }
        } else {
            // Any section other than trailers is treated as extras here.
            val kind = if (selectedSection.value == "trailers") "Trailer" else "Extra"
            val media = current.detailMedia(selectedSection.value)
            // An empty section shows a single message item, and the items call below then adds
            // nothing.
            if (media.isEmpty()) item(key = "none") { with(NoExtrasMessage(selectedSection)) { invoke() } }
            items(
                media.size,
                key = ItemKeyLambda({ (it as ExtraVideo).id }, media),
                contentType = ItemContentTypeLambda(NullContentTypeLambda, media),
            ) { ExtraVideoItem(media, context, current, selectedSection, kind)(this, it) }
        }
    }
}
