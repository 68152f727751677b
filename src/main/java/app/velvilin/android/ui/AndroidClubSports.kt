/*
 * Shows a club's sports profile: an entry card opens a screen with tabs for the club's rating, its
 * tournaments and its published history. The screen loads the rating and the tournaments itself on
 * the IO dispatcher and keeps results, errors, the chosen tab, the period and any open detail in
 * Compose state. The history comes from the caller. Tapping a tournament or the history card sets
 * state that makes the screen draw a detail view instead of the list, and system back clears that
 * state first. The rating reloads whenever the club or period changes, while tournaments load once
 * per club, when their tab is first shown.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidClubHistory
import app.velvilin.android.network.AndroidClubSportsRating
import app.velvilin.android.network.AndroidClubSportsTournaments
import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.network.LiveAndroidHistoryRepository
import app.velvilin.android.network.fetchClubSportsRating
import app.velvilin.android.network.fetchClubSportsTournaments
import app.velvilin.android.session.AndroidSession

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The whole card is clickable and calls onOpen, and only the club's title is read from the row.
 */
@Composable
internal fun AndroidClubSportsEntry(club: AndroidStatsRow, onOpen: () -> Unit) {
    VelviLinCard(Modifier.testTag("club_sports_entry"), onClick = onOpen) {
        Text("Спорт клуба", style = MaterialTheme.typography.titleMedium)
        Text("Рейтинг, турниры и опубликованная история ${club.title}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Открыть", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun AndroidClubSportsScreen(
    club: AndroidStatsRow, session: AndroidSession?, history: AndroidClubHistory?,
    onBack: () -> Unit
) {
    // The tab, period and open-detail state use rememberSaveable, so they survive recreation. The
    // fetched data and errors use plain remember, so they are lost and fetched again by the
    // effects below.
    var section by rememberSaveable { mutableStateOf(AndroidClubSportsSection.Rating) }
    var year by rememberSaveable { mutableStateOf<Int?>(null) }
    var rating by remember { mutableStateOf<AndroidClubSportsRating?>(null) }
    // Tournaments and their error are keyed by clubId, so switching clubs resets both to null and
    // lets the effect at 71 load afresh. The rating is not keyed, so the previous table stays
    // visible until a new load succeeds.
    var tournaments by remember(club.clubId) { mutableStateOf<AndroidClubSportsTournaments?>(null) }
    var ratingError by remember { mutableStateOf<String?>(null) }
    var tournamentsError by remember(club.clubId) { mutableStateOf<String?>(null) }
    var ratingHistoryOpen by rememberSaveable { mutableStateOf(false) }
    var selectedExternalTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    val repository = remember { LiveAndroidHistoryRepository() }
    // Changing clubId or year cancels the running load, so a late response for an older period is
    // never assigned.
    LaunchedEffect(club.clubId, year) {
        // runCatching turns the exception from getOrThrow into a Result, so a failed fetch becomes
        // a message instead of a crash.
        val next = withContext(Dispatchers.IO) { runCatching { loadRating(club, year) } }
        next.onSuccess { rating = it; ratingError = null }
            .onFailure { ratingError = "Не удалось загрузить рейтинг клуба." }
    }
    // Keyed on section, so opening the Tournaments tab starts the load. The null check limits it
    // to one successful load per club, and after a failure, leaving the tab and coming back tries
    // again.
    LaunchedEffect(club.clubId, section) {
        if (section == AndroidClubSportsSection.Tournaments && tournaments == null) {
            val next = withContext(Dispatchers.IO) { runCatching { loadTournaments(club) } }
            next.onSuccess { tournaments = it; tournamentsError = null }
                .onFailure { tournamentsError = "Не удалось загрузить турниры клуба." }
        }
    }
    // The tournament detail is checked before the history overlay, so if both are set the
    // tournament wins. The early return skips the list, while all state above stays remembered.
    selectedExternalTournamentId?.let { externalTournamentId ->
        BackHandler { selectedExternalTournamentId = null }
        AndroidHistoryTournament(club.clubId, externalTournamentId, repository) {
            selectedExternalTournamentId = null
        }
        return
    }
    // If history is null, the flag is ignored and the list is drawn.
    if (ratingHistoryOpen && history != null) {
        BackHandler { ratingHistoryOpen = false }
        AndroidRatingClubHistory(club.clubId, club.title, history) { ratingHistoryOpen = false }
        return
    }
    // This handler is composed only when no overlay is showing, so back leaves the screen only
    // from the list.
    BackHandler { onBack() }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("club_sports_screen"),
        contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 24.dp + androidTabBarClearance()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { TextButton(onClick = onBack) { Text("←") } }
        item {
            VelviLinCard(highlighted = true) {
                Text("СПОРТИВНЫЙ ПРОФИЛЬ", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                Text(club.title, style = MaterialTheme.typography.headlineMedium)
                Text("Опубликованные результаты клуба", color = velviLinMuted)
            }
        }
        item {
            // Each tab's test tag comes from its lowercased enum name, for example Tournaments
            // gives "tournaments".
            VelviLinPills(AndroidClubSportsSection.entries.toList(), section, { section = it }, { it.title }, { AndroidUiTags.clubSportsSection(it.name.lowercase()) }, Modifier.testTag("club_sports_sections"), true)
        }
        when (section) {
            AndroidClubSportsSection.Rating -> {
                val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                item {
                    // If the calendar year is Y, the choices are all time (null), Y and Y−1,
                    // tagged club_sports_period_all, _Y and _Y−1.
                    VelviLinPills(listOf<Int?>(null, currentYear, currentYear - 1), year, { year = it }, { it?.toString() ?: "Всё время" }, { "club_sports_period_${it ?: "all"}" })
                }
                // The error card appears only when no rating has loaded yet. With neither a rating
                // nor an error, the loading tile shows.
                if (rating == null && ratingError != null) item { EmptyInfoCard("Рейтинг недоступен", ratingError!!) }
                else if (rating == null) item { LoadingTile("Загружаем рейтинг клуба") }
                else {
                    // The signed-in player's own row, matched by display name
                    rating!!.players.firstOrNull { it.name.equals(session?.displayName, ignoreCase = true) }?.let { personal ->
                        item { AndroidClubSportsMyPosition(personal) }
                    }
                    // The podium takes the first three qualified players in server order. For
                    // example, with qualified flags false, true, true, false, true, the podium
                    // holds rows 2, 3 and 5. With no qualified player, it is left out.
                    rating!!.players.filter { it.qualified }.take(3).takeIf { it.isNotEmpty() }?.let { podium ->
                        item { AndroidClubSportsPodium(podium) }
                    }
                    item {
                        VelviLinCard(Modifier.testTag("club_sports_rating_table")) {
                            Text("Игроки клуба", style = MaterialTheme.typography.titleMedium)
                            Text("Квалификация: ${rating!!.qualificationGames} игр", color = velviLinMuted)
                            // The table lists every player, including those not yet qualified.
                            rating!!.players.forEach { row -> AndroidClubSportsRatingRow(row) }
                        }
                    }
                    item { AndroidClubSportsResultsCard() }
                }
            }
            AndroidClubSportsSection.Tournaments -> when {
                tournaments == null && tournamentsError != null -> item { EmptyInfoCard("Турниры недоступны", tournamentsError!!) }
                tournaments == null -> item { LoadingTile("Загружаем турниры клуба") }
                // Loaded but empty differs from not loaded: this card says nothing is published,
                // instead of showing a spinner or an error.
                tournaments!!.items.isEmpty() -> item { EmptyInfoCard("Пока пусто", "Для этого клуба еще нет опубликованных спортивных итогов.") }
                else -> {
                    // The header shows the server's total, not a count of the items in the list.
                    item { Text("Турниры клуба · ${tournaments!!.total}", style = MaterialTheme.typography.titleLarge) }
                    // Rows are keyed by their key, which must be unique within the list for
                    // LazyColumn.
                    items(tournaments!!.items, key = { it.key }) { row ->
                        AndroidClubSportsTournamentCard(row) {
                            // A row with an external tournament id opens that tournament.
                            // Otherwise it opens the club history if that has arrived, and a tap
                            // does nothing if neither applies.
                            when {
                                row.externalTournamentId != null -> selectedExternalTournamentId = row.externalTournamentId
                                history != null -> ratingHistoryOpen = true
                            }
                        }
                    }
                }
            }
            // The history is supplied by the caller, so this tab has no error state and shows the
            // loading tile while history is null.
            AndroidClubSportsSection.History -> if (history == null) item { LoadingTile("Загружаем историю") } else item {
                VelviLinCard(Modifier.testTag("club_sports_history"), onClick = { ratingHistoryOpen = true }) {
                    Text("История клуба", style = MaterialTheme.typography.titleLarge)
                    Text("${history.summary.completedTournaments} турниров · ${history.summary.uniquePlayers} игроков", color = velviLinMuted)
                    Text("Рейтинги, игроки, турниры и зал славы", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/** The club's published rating for a season (null: all time); a failed fetch throws. */
private fun loadRating(club: AndroidStatsRow, season: Int?): AndroidClubSportsRating =
    fetchClubSportsRating(club.clubId, season).getOrThrow()

/** The club's published tournaments; a failed fetch throws. */
private fun loadTournaments(club: AndroidStatsRow): AndroidClubSportsTournaments =
    fetchClubSportsTournaments(club.clubId).getOrThrow()

/**
 * Shared placeholder for the rating, tournaments and history sections while their data is still
 * missing.
 */
@Composable
private fun LoadingTile(text: String) {
    VelviLinCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Text(text, color = velviLinMuted)
        }
    }
}

/** States that the table holds only confirmed results that come from the server. */
@Composable
private fun AndroidClubSportsResultsCard() {
    // Shown below the rating table, only after a rating has loaded.
    VelviLinCard {
        Text("Только подтверждённые результаты", style = MaterialTheme.typography.titleMedium)
        Text("Место и показатели приходят с сервера. Внешние рейтинги с ними не смешиваются.", color = velviLinMuted)
    }
}
