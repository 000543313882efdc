/*
 * Hosts the app's single activity and its catalog screen. The activity sets up the repository and
 * the update helper, restores the session and runs a refresh loop only while started, then shows
 * either the catalog or the details of one slug. CatalogScreen reads the catalog, list and
 * progress flows into one lazy column: the home tab stacks fixed sections, and every other tab
 * filters titles into a grid of cover rows under a shared header. AccountBar, inside that header,
 * handles Google sign-in and sign-out and the manual update check.
 */
package com.drataro.streaming

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/** The launcher: restores the session, keeps the catalog fresh while started and shows it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both initializers run before any coroutine or composition touches the repository or the
        // updates.
        DrataroRepository.initialize(this)
        AppUpdates.initialize(this)
        lifecycleScope.launch { DrataroRepository.restoreSession() }
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the activity drops below STARTED and starts
            // it again on return, so no refresh runs while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) { refreshLoop(DrataroRepository) }
        }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = blue, onPrimary = Color.White, background = ink, surface = panel)) {
                Surface(Modifier.fillMaxSize(), color = ink, contentColor = Color.White) {
                    AppUpdateUi()
                    // The open slug survives rotation and process recreation; null means the
                    // catalog is shown.
                    var opened by rememberSaveable { mutableStateOf<String?>(null) }
                    // Back closes the details only while they are open; otherwise the system
                    // handles it.
                    BackHandler(opened != null) { opened = null }
                    opened?.let { DetailsScreen(it) { opened = null } } ?: CatalogScreen { opened = it.slug }
                }
            }
        }
    }
}

/**
 * The tab order is fixed: index 0 is home and 3 is collections, which the code below relies on.
 */
private val tabs = listOf("Início", "Filmes", "Séries", "Coleções", "Buscar", "Minha lista")

@Composable
fun CatalogScreen(open: (Title) -> Unit) {
    val repo = DrataroRepository
    val catalogState = repo.catalog.collectAsStateWithLifecycle()
    val saved = repo.myList.collectAsStateWithLifecycle()
    val progresses = repo.progresses.collectAsStateWithLifecycle()
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val query = rememberSaveable { mutableStateOf("") }
    // Plain remember, so the chosen collection is lost on recreation while the tab and query
    // survive.
    val collection = remember { mutableStateOf<Collection?>(null) }
    val message = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val tablet = LocalConfiguration.current.screenWidthDp >= 600
    val catalog = catalogState.value
    val publicTitles = catalog.titles
    // Choosing a collection, on the home row too, shows its titles on the collections tab.
    LaunchedEffect(collection.value) { if (collection.value != null) tab.intValue = 3 }

    // One header lambda serves both the home item and the header item of the other tabs.
    val header: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text("Drataro", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            AccountBar()
            ScrollableTabRow(tab.intValue, containerColor = Color.Transparent, edgePadding = 12.dp) {
                tabs.forEachIndexed { index, label ->
                    Tab(tab.intValue == index, {
                        tab.intValue = index
                        // Leaving the collections tab forgets its choice, so the home row can choose again.
                        if (index != 3) collection.value = null
                    }, Modifier.testTag("tab-$index"), text = { Text(label) })
                }
            }
            // The spinner shows only while nothing has loaded yet; a refresh over an existing
            // catalog keeps the covers on screen.
            if (catalog.loading && catalog.titles.isEmpty()) {
                CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally), color = blue)
            }
            catalog.error?.let { error ->
                ScreenMessage(error)
                // Retry runs a single refresh in the screen's scope, apart from the activity's
                // loop.
                Button({ scope.launch { refreshOnce(repo) } }, Modifier.align(Alignment.CenterHorizontally)) { Text("Tentar novamente") }
            }
            if (message.value.isNotEmpty()) ScreenMessage(message.value)
        }
    }

    LazyColumn(Modifier.fillMaxSize().testTag("catalog")) {
        if (tab.intValue == 0) {
            item(key = "home") { HomeSectionItem(header, catalogState, publicTitles, tablet, scope, repo, saved, open, message) }
            item(key = "continue") { ContinueWatchingItem(open, progresses, publicTitles) }
            item(key = "trending") { TrendingCoversItem(tablet, open, catalogState, publicTitles).content() }
            item(key = "recent") { RecentCoversItem(open, catalogState, publicTitles).content() }
            item(key = "movies") { MoviesItem(publicTitles, open).content() }
            item(key = "series") { SeriesItem(publicTitles, open).content() }
            item(key = "upcoming") { UpcomingItem(publicTitles, open).content() }
            item(key = "collections") { CollectionsItem(catalogState, collection).content() }
        } else {
            val entries = when (tab.intValue) {
                // Only the movies and series tabs drop titles for which available() is false.
                1 -> publicTitles.filter { it.type == "movie" && it.available() }
                2 -> publicTitles.filter { it.type == "series" && it.available() }
                // Keeps the collection's order and skips slugs missing from the catalog; with no
                // collection chosen the grid is empty.
                3 -> collection.value?.titleSlugs.orEmpty().mapNotNull { slug -> publicTitles.find { it.slug == slug } }
                // The query is trimmed first, so a blank query matches every title.
                4 -> publicTitles.filter { it.title.contains(query.value.trim(), ignoreCase = true) }
                else -> saved.value.mapNotNull { slug -> publicTitles.find { it.slug == slug } }
            }
            item(key = "header") { CatalogHeaderContent(header, entries, tab, query).content() }
            if (tab.intValue == 3) item(key = "collections") { CollectionsItem(catalogState, collection).content() }
            // Example: seven entries on a phone make rows of 3, 3 and 1; on a tablet, rows of 5
            // and 2.
            val columns = if (tablet) 5 else 3
            val rows = entries.chunked(columns)
            // Each row is keyed by its first title's slug; chunked never yields an empty row, so
            // first() always finds a title.
            items(
                rows.size,
                key = ItemKeyLambda({ row -> "row:" + ((row as List<*>).first() as Title).slug }, rows),
                contentType = ItemContentTypeLambda(NullContentTypeLambda, rows),
            ) { CoverRowItem(rows, columns, open)(this, it) }
        }
    }
}

/** Sign-in state, sign-in and sign-out, and the manual update check. */
@Composable
fun AccountBar() {
    val session by DrataroRepository.session.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message: MutableState<String> = remember { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val account = session.account
        // The account is shown only when the session is authenticated and has an account;
        // otherwise the sign-in button.
        if (session.authenticated && account != null) {
            Column(Modifier.weight(1f)) {
                Text(account.name, style = MaterialTheme.typography.bodyMedium)
                Text(account.email, color = CineastePalette.TextMuted, style = MaterialTheme.typography.bodySmall)
            }
            TextButton({ scope.launch { logoutAndClear(DrataroRepository, context) } }) { Text("Sair") }
        } else {
            // busy is handed to the login routine and disables the button while true, so a second
            // tap cannot start another picker.
            Button({ scope.launch { drataroLogin(DrataroRepository, context, busy, message) } }, enabled = !busy.value) {
                Text("Entrar com Google")
            }
            Spacer(Modifier.weight(1f))
        }
        // Shown whether or not someone is signed in; manual = true marks the check as started by
        // the user.
        TextButton({ scope.launch { AppUpdates.checkForUpdate(manual = true) } }) { Text("Verificar atualizações") }
    }
    // Login messages appear below the bar, outside the row.
    if (message.value.isNotEmpty()) ScreenMessage(message.value)
}
