/*
 * Renders a club's migrated tournament history: a summary card that opens it, and a full screen
 * with section tabs, filters, search and per-section lists. The screen keeps all its state in one
 * AndroidClubHistoryModel. The filter menus, search field and tabs write into that model, and
 * changes to its query or retry counter restart loading. Picking a tournament swaps the whole list
 * for a tournament detail view until back is pressed or that view closes itself.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidClubHistory
import app.velvilin.android.network.AndroidClubHistoryHallEntry
import app.velvilin.android.network.AndroidClubHistoryPlayer
import app.velvilin.android.network.AndroidClubHistoryRatingRow
import app.velvilin.android.network.AndroidClubHistoryTournament
import app.velvilin.android.network.AndroidHistoryRepository
import app.velvilin.android.network.LiveAndroidHistoryRepository

/**
 * Summary card shown before the full history is opened; it reads only the two counts from the
 * summary and does not load anything.
 */
@Composable
fun AndroidClubHistoryEntry(history: AndroidClubHistory, onOpen: () -> Unit) = HistoryCard {
    Text("Перенесённая история", style = MaterialTheme.typography.titleMedium)
    Text("Турниры: ${history.summary.completedTournaments} · Игроки: ${history.summary.uniquePlayers}")
    VelviLinPrimaryButton("Открыть историю", onOpen, Modifier.testTag("rating_club_history_entry"))
}

@Composable
fun AndroidRatingClubHistory(
    clubId: String,
    title: String,
    initial: AndroidClubHistory,
    repository: AndroidHistoryRepository = remember { LiveAndroidHistoryRepository() },
    onBack: () -> Unit,
) {
    // The model is rebuilt only when clubId or repository changes, so a later change to initial
    // alone does not replace the model or its state.
    val model = remember(clubId, repository) { AndroidClubHistoryModel(clubId, initial, repository) }
    // Keying on query and retry calls load again after every filter change and after every reload,
    // and a new model always triggers a first load.
    LaunchedEffect(model, model.query, model.retry) { model.load() }
    // Cancels the model's work when the screen leaves composition or the model is replaced.
    DisposableEffect(model) { onDispose { model.cancel() } }
    // While a tournament is selected, the detail view replaces the list, and the early return
    // skips the LazyColumn entirely. Both the system back gesture and the detail view's own close
    // action clear the selection, which brings the list back.
    model.selectedTournament?.let { tournament ->
        BackHandler { model.selectedTournament = null }
        AndroidHistoryTournament(clubId, tournament, repository) { model.selectedTournament = null }
        return
    }
    // Extra bottom padding keeps the last rows clear of the tab bar.
    LazyColumn(modifier = Modifier.fillMaxSize().testTag("rating_club_history"), contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 16.dp + androidTabBarClearance()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TextButton(onBack) { Text("К рейтингу") } }
        item { Text(title, style = MaterialTheme.typography.titleLarge) }
        item { VelviLinPills(HistorySection.entries.toList(), model.section, { model.section = it }, { it.title }, { "history-tab-${it.name}" }) }
        item { FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The "all years" option has an empty id, which toIntOrNull turns into null to clear
            // the year; "2021" becomes 2021. Until content arrives, only the "all years" option is
            // offered.
            HistoryFilter(model.query.year?.toString() ?: "Все годы", listOf("" to "Все годы") + model.content?.years.orEmpty().map { it.toString() to it.toString() }) { model.year(it.toIntOrNull()) }
            // The pill title comes from the current query kind, so "club" shows as "Турниры" while
            // its menu entry reads "Турниры клуба"; any other kind falls back to "Все типы".
            HistoryFilter(when (model.query.kind) { "rating" -> "Рейтинги"; "club" -> "Турниры"; else -> "Все типы" }, listOf("all" to "Все типы", "rating" to "Рейтинги", "club" to "Турниры клуба"), model::kind)
            HistoryFilter(model.sortTitle, listOf("performance" to "По позиции", "wins" to "По победам", "top3" to "По топ-3", "nominations" to "По номинациям", "appearances" to "По участиям"), model::sort)
        } }
        item { VelviLinField(model.search, { model.search = it }, Modifier.testTag("history-search"), "Имя, турнир или номинация") }
        // Loading, error and content are checked independently, so a spinner or error can appear
        // above previously loaded content.
        if (model.loading) item { HistoryLoading() }
        model.error?.let { item { HistoryError(it, model::reload) } }
        model.content?.let { content ->
            when (model.section) {
                HistorySection.Overview -> {
                    item { HistoryOverviewMark() }; item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { HistoryMetric(content.summary.completedTournaments, "Завершённые турниры", Modifier.weight(1f)); HistoryMetric(content.summary.uniquePlayers, "Игроки", Modifier.weight(1f)) } }
                    item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { HistoryMetric(content.summary.winners, "Победители", Modifier.weight(1f)); HistoryMetric(content.summary.nominations, "Номинации", Modifier.weight(1f)) } }
                    // The overview shows at most the first six filtered tournaments; the button
                    // below switches to the full tournament list.
                    item { HistoryLeadersMark() }; items(model.visibleTournaments.take(6), key = { it.id }) { TournamentItem(it, model) { model.selectedTournament = it } }
                    item { VelviLinSecondaryButton("Все турниры", { model.section = HistorySection.Tournaments }) }
                }
                HistorySection.Ratings -> {
                    item { HistoryRatingSlicesMark() }; items(model.visibleTournaments, key = { it.id }) { TournamentItem(it, model) { model.selectedTournament = it } }
                    // A season's header is emitted only if at least one standing matches the
                    // search. Row keys combine year and player id, because the same player can
                    // appear in several seasons.
                    content.ratings.forEach { season -> if (season.standings.any { model.matches(it.name) }) { item(key = "season-${season.year}") { Text(season.title, style = MaterialTheme.typography.titleLarge) }; items(season.standings.filter { model.matches(it.name) }, key = { "rating-${season.year}-${it.id}" }, itemContent = ::StandingItem) } }
                    // Empty state only when neither a tournament nor any rating row matches.
                    if (model.visibleTournaments.isEmpty() && content.ratings.none { season -> season.standings.any { model.matches(it.name) } }) item { HistoryEmpty("Ничего не найдено", "Измените поиск или фильтры.") }
                }
                HistorySection.Players -> {
                    item { Text("Игроки: ${model.players.size} из ${content.playersTotal}", style = MaterialTheme.typography.titleLarge); Text("Позиция — средний процентиль места. Выше — лучше; для зачёта нужно ${content.minimumAppearances} участий.") }
                    items(model.visiblePlayers, key = { it.id }, itemContent = ::PlayerItem)
                    if (model.visiblePlayers.isEmpty()) item { HistoryEmpty("Нет игроков", "Измените поиск.") }
                    // When the server reports more players, a button fetches the next page and is
                    // disabled during loading. Without more pages but fewer players than the total
                    // (for example 50 of 120), a failed-load notice is shown instead.
                    if (content.playersHasMore) item { VelviLinSecondaryButton("Загрузить ещё игроков", model::more, modifier = Modifier.testTag("history-more-players"), enabled = !model.loading) } else if (model.players.size < content.playersTotal) item { HistoryEmpty("Не удалось догрузить", "Проверьте соединение и повторите загрузку.") }
                }
                HistorySection.Tournaments -> { item { HistoryTournamentsMark() }; items(model.visibleTournaments, key = { it.id }) { TournamentItem(it, model) { model.selectedTournament = it } }; if (model.visibleTournaments.isEmpty()) item { HistoryEmpty("Нет турниров", "Измените фильтры.") } }
                HistorySection.Hall -> { item { HistoryHallMark() }; items(model.visibleHall, key = { it.id }, itemContent = ::HallItem); if (model.visibleHall.isEmpty()) item { HistoryEmpty("Музей пуст", "Победитель турнира появится здесь автоматически.") } }
            }
        }
    }
}

/**
 * Pill that opens a dropdown of (id, label) options and passes the chosen id to select.
 */
@Composable
private fun HistoryFilter(title: String, options: List<Pair<String, String>>, select: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The pill looks selected only while its menu is open, not to reflect the current filter
        // value.
        VelviLinPill(
            title = title,
            selected = expanded,
            onClick = { expanded = true },
        )
        DropdownMenu(
            expanded,
            { expanded = false },
            containerColor = velviLinSurfaceRaised,
        ) {
            // Each item closes the menu first and then reports its id, so the menu is already
            // closed when select triggers a new load.
            options.forEach { (id, label) ->
                DropdownMenuItem(
                    text = { Text(label, color = velviLinText) },
                    onClick = {
                        expanded = false
                        select(id)
                    },
                    colors = MenuDefaults.itemColors(textColor = velviLinText),
                )
            }
        }
    }
}

@Composable
private fun HistoryLoading() = LinearProgressIndicator(Modifier.fillMaxWidth())

@Composable
private fun HistoryOverviewMark() = HistoryCard {
    Text("Опубликованный внешний архив", style = MaterialTheme.typography.titleMedium)
    Text("Внешние результаты не входят в рейтинг VelviLin. Закрытые и неполные таблицы пропущены.")
}

@Composable
private fun HistoryLeadersMark() = Text("Свежие турниры", style = MaterialTheme.typography.titleLarge)

@Composable
private fun HistoryRatingSlicesMark() {
    Text("Рейтинги по годам", style = MaterialTheme.typography.titleLarge)
    Text("Отдельные итоговые таблицы — значения разных систем не суммируются.")
}

@Composable
private fun HistoryTournamentsMark() = Text("Турниры клуба", style = MaterialTheme.typography.titleLarge)

@Composable
private fun HistoryHallMark() = Text("Победители и номинанты", style = MaterialTheme.typography.titleLarge)

/** A tournament row whose tap reports the tournament's id; the handler is kept per model and tournament. */
@Composable
private fun TournamentItem(tournament: AndroidClubHistoryTournament, model: AndroidClubHistoryModel, onOpen: (String) -> Unit) =
    HistoryTournamentRow(tournament, remember(model, tournament) { { onOpen(tournament.id) } })

// Item contents of the lazy lists; the scope comes from the list and goes unused.
@Composable
private fun StandingItem(scope: LazyItemScope, row: AndroidClubHistoryRatingRow) =
    HistoryStandingRow(row.rank, row.name, listOf("Игры: ${row.gamesPlayed ?: "—"}", "Рейтинг: ${historyNumber(row.ratingValue)}"))

@Composable
private fun PlayerItem(scope: LazyItemScope, row: AndroidClubHistoryPlayer) = HistoryPlayerRow(row)

@Composable
private fun HallItem(scope: LazyItemScope, row: AndroidClubHistoryHallEntry) = HistoryHallRow(row)
