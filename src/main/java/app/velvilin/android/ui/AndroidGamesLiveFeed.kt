/*
 * Renders the live view of one game as a lazy list: back button, header, tabs, an optional error
 * card with retry, then the selected tab's body. All data comes from an AndroidLiveProtocolModel
 * that is built per game and event list, started once, re-baselined when status or role visibility
 * changes, and closed on disposal. A null publicEvents is treated as not yet loaded.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.live.DefaultLiveEventFetch
import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveFilter
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.DefaultLiveEventStream
import app.velvilin.android.network.displayTitle
import app.velvilin.android.network.matches
import app.velvilin.android.network.statusTitle

@Composable
fun AndroidGamesLiveFeed(
    game: AndroidLiveGame,
    events: List<AndroidLiveEvent>? = null,
    refreshMs: Long = 4_000L,
    fetch: (String) -> Result<List<AndroidLiveEvent>> = DefaultLiveEventFetch,
    stream: (String, Int, (AndroidLiveEvent) -> Unit) -> Unit = DefaultLiveEventStream,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on game.id and events, so a new game or event list builds a fresh model, and the
    // DisposableEffect keyed on model closes the old one.
    val model = remember(game.id, events) { AndroidLiveProtocolModel.live(context, game, events, refreshMs, fetch, stream) }
    LaunchedEffect(model) { model.start() }
    // Reruns whenever the incoming game's status or role visibility changes.
    LaunchedEffect(model, game.liveStatus, game.rolesVisibleToViewers) { model.baseline(game) }
    DisposableEffect(model) { onDispose { model.close() } }
    val publicEvents = model.publicEvents
    val error = model.error
    // Unkeyed, so the chosen tab and filter survive a model rebuild.
    var tab by remember { mutableStateOf(AndroidLiveFeedTab.Protocol) }
    var filter by remember { mutableStateOf(AndroidLiveFilter.All) }
    // Show the live status and role visibility as reported by the model.
    val shownGame = game.copy(liveStatus = model.status, rolesVisibleToViewers = model.rolesVisible)
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("games_live_feed"),
        contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 24.dp + androidTabBarClearance()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { TextButton(onClick = onBack, modifier = Modifier.testTag("games_live_back")) { Text(text = "Назад к играм") } }
        // Uses the loaded list size, falling back to the game's eventCount while publicEvents is
        // null.
        item { AndroidGamesLiveHeader(shownGame, publicEvents?.size ?: shownGame.eventCount) }
        item { AndroidGamesLiveTabs(tab) { tab = it } }
        if (error != null) {
            item {
                // The title depends on whether events are already shown.
                EmptyInfoCard(if (publicEvents != null && publicEvents.isNotEmpty()) "Обновление трансляции" else "Протокол недоступен", error)
                VelviLinSecondaryButton("Повторить", model::retry, Modifier.testTag("live.protocol.retry"))
            }
        }
        when (tab) {
            AndroidLiveFeedTab.Protocol -> {
                item { AndroidGamesLiveFilters(filter) { filter = it } }
                val rows = publicEvents?.filter { filter.matches(it) }
                // Null shows a skeleton. An empty loaded list shows one only without an error,
                // since the error card already covers it. A list filtered to nothing gets the
                // filter hint.
                if (rows == null) item { AndroidPublicRouteSkeleton() } else if (publicEvents.isNullOrEmpty()) {
                    if (error == null) item { AndroidPublicRouteSkeleton() }
                } else if (rows.isEmpty()) {
                    item { EmptyInfoCard("Событий не найдено", "Попробуйте другой фильтр") }
                } else items(rows.size, key = { rows[it].id }) { AndroidGamesLiveEventRow(rows[it], shownGame.rolesVisibleToViewers) }
            }
            // Table and viewer ignore the filter and get an empty list until events load.
            AndroidLiveFeedTab.Table -> item { AndroidGamesLiveTable(shownGame, false, publicEvents ?: emptyList()) }
            AndroidLiveFeedTab.Viewer -> item { AndroidGamesLiveViewer(shownGame, publicEvents ?: emptyList()) }
        }
    }
}

/** Title, status, club, judge, event count and role visibility of the game being watched. */
@Composable
private fun AndroidGamesLiveHeader(game: AndroidLiveGame, eventCount: Int) {
    VelviLinCard(Modifier.testTag("games_live_header")) {
        Text(game.displayTitle(), style = MaterialTheme.typography.titleLarge)
        Text(game.statusTitle(), color = MaterialTheme.colorScheme.primary)
        Text(
            listOfNotNull(
                game.clubName.trim().ifEmpty { null },
                game.judgeName.trim().ifEmpty { null }?.let { "Судья $it" },
                "$eventCount событий",
                if (game.rolesVisibleToViewers) "Роли открыты" else "Роли скрыты",
            ).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Stands in for the protocol while it loads. */
@Composable
private fun AndroidPublicRouteSkeleton() {
    EmptyInfoCard("Эфир", "Загружаем протокол.")
}
