/*
 * Shows one rating row, either a club or a player, as a screen that switches between a history
 * view, a sports view, a statistics layout for eligible clubs, and a plain list of sections. Local
 * Compose flags choose the branch, and back presses close the history or sports view before the
 * caller's onBack can be reached. History is fetched once per club id on the IO dispatcher. A
 * statistics controller, supplied by the caller or created per club, loads data for the chosen
 * season and is cancelled when it leaves composition.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.activity.AndroidActivityFeature
import app.velvilin.android.network.AndroidClubHistory
import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.network.fetchClubHistory
import app.velvilin.android.session.AndroidClubStatisticsController
import app.velvilin.android.session.AndroidSession
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AndroidRatingClubCard(
    club: AndroidStatsRow,
    session: AndroidSession? = null,
    isPlayer: Boolean = club.id.contains("player"),
    onVisibleActivityFeature: (AndroidActivityFeature) -> Unit = {},
    loadHistory: (String) -> Result<AndroidClubHistory> = { slug -> fetchClubHistory(slug) },
    providedStatisticsOwner: AndroidClubStatisticsController? = null,
    overviewExtras: (@Composable () -> Unit)? = null,
    onBack: () -> Unit,
) {
    // isPlayer defaults to this same id check, so the OR matters only when a caller passes true;
    // an id containing "player" always counts as a player whatever is passed.
    val activityRouteIsPlayer = isPlayer || club.id.contains("player")
    // Only non-player rows from the "velvilin" source that are rated with "sports-mafia-games"
    // get the statistics layout; every other combination falls to the plain list.
    val sportsEligible = !activityRouteIsPlayer && club.source == "velvilin" && club.ratingSystem == "sports-mafia-games"
    // Keyed on clubId, so moving to another club drops the previous club's history instead of
    // showing it until the new load finishes.
    var history by remember(club.clubId) { mutableStateOf<AndroidClubHistory?>(null) }
    var showHistory by remember { mutableStateOf(false) }
    var showSports by remember { mutableStateOf(false) }
    var historyVisibleForActivity by remember { mutableStateOf(false) }
    // Section and phase are saved as enum names so they survive recreation; the defaults
    // "Overview" and "Upcoming" must name constants of their enums, because valueOf throws for any
    // other string.
    var selectedSection by rememberSaveable(club.clubId) { mutableStateOf("Overview") }
    val section = AndroidClubStatisticsSection.valueOf(selectedSection)
    var selectedPhase by rememberSaveable(club.clubId) { mutableStateOf("Upcoming") }
    val phase = AndroidClubEveningPhase.valueOf(selectedPhase)
    var selectedSeason by rememberSaveable(club.clubId) { mutableIntStateOf(Calendar.getInstance().get(Calendar.YEAR)) }
    val scope = rememberCoroutineScope()
    // When no controller is supplied, a new one is created for each club id, so a different club
    // never sees the old controller's state.
    val currentController = providedStatisticsOwner ?: remember(club.clubId) { AndroidClubStatisticsController() }
    val sportsYear = selectedSeason.takeIf { it > 0 }

    // Controller data only counts when it was requested for this club and season.
    val sportsRequestIsCurrent = currentController.requestedClubId == club.clubId && currentController.requestedSeason == sportsYear
    // Enabled only while a sub-view is open, so at the top level back presses go to whatever
    // handler sits below this one.
    BackHandler(enabled = showHistory || showSports) {
        when {
            showHistory -> showHistory = false
            showSports -> showSports = false
        }
    }
    // historyVisibleForActivity makes the callback fire only on transitions. On first run visible
    // is false and matches the initial flag, so nothing is reported; opening history with data
    // loaded reports HISTORY once, and closing it reports STATISTICS once.
    LaunchedEffect(showHistory, history) {
        val visible = showHistory && history != null
        if (visible != historyVisibleForActivity) {
            historyVisibleForActivity = visible
            onVisibleActivityFeature(if (visible) AndroidActivityFeature.HISTORY else AndroidActivityFeature.STATISTICS)
        }
    }
    // Club history is only loaded for club pages.
    LaunchedEffect(club.clubId, activityRouteIsPlayer) {
        if (!activityRouteIsPlayer && club.clubId.isNotBlank()) {
            // A failed load becomes null, which keeps the history entry hidden; the load runs
            // again whenever the club id changes.
            history = withContext(Dispatchers.IO) { loadHistory(club.clubId).getOrNull() }
        }
    }
    LaunchedEffect(sportsEligible, club.clubId, club.title, sportsYear) {
        // Re-runs when the season changes; results from an earlier club or season are filtered out
        // by sportsRequestIsCurrent.
        if (sportsEligible) currentController.load(club.clubId, club.title, sportsYear, history = "combined")
    }
    // Cancels the controller when the card leaves composition or the controller instance changes,
    // including a controller supplied by the caller.
    DisposableEffect(currentController) { onDispose(currentController::cancel) }

    when {
        // Requires loaded history as well as the flag; with showHistory set but history still
        // null, the later branches are shown instead.
        showHistory && history != null -> {
            AndroidRatingClubHistory(clubId = club.clubId, title = club.title, initial = history!!, onBack = { showHistory = false })
        }
        showSports -> AndroidClubSportsScreen(club = club, session = session, history = history, onBack = { showSports = false })
        sportsEligible -> {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                VelviLinInlineNavigation(
                    title = club.title,
                    leading = { TextButton(onClick = onBack, modifier = Modifier.testTag("rating_club_back")) { Text("Back") } },
                )
            // The tag is always "rating_club" here because sportsEligible already excludes
            // players.
            LazyColumn(modifier = Modifier.fillMaxSize().testTag("rating_club"), contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp + androidTabBarClearance()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { AndroidRatingIdentityCard(club = club, player = false) }
                item {
                    // Unlike the values passed below, this list is not gated by
                    // sportsRequestIsCurrent, so the earlier season list stays selectable while a
                    // new season loads.
                    val availableSeasons = currentController.statistics?.availableSeasons.orEmpty()
                    AndroidClubStatisticsContent(
                        club = club,
                        statistics = if (sportsRequestIsCurrent) currentController.statistics else null,
                        events = if (sportsRequestIsCurrent) currentController.events else null,
                        isLoadingStatistics = currentController.isLoadingStatistics || !sportsRequestIsCurrent,
                        isLoadingEvents = currentController.isLoadingEvents || !sportsRequestIsCurrent,
                        statisticsError = if (sportsRequestIsCurrent) currentController.statisticsError else null,
                        eventsError = if (sportsRequestIsCurrent) currentController.eventsError else null,
                        selectedSection = section,
                        onSectionSelected = { selectedSection = it.name },
                        selectedPhase = phase,
                        onPhaseSelected = { selectedPhase = it.name },
                        selectedSeason = sportsYear,
                        availableSeasons = availableSeasons,
                        onSeasonSelected = { nextSeason ->
                            selectedSeason = nextSeason ?: -1
                        },
                        onRetryStatistics = { scope.launch { currentController.load(club.clubId, club.title, sportsYear, includeEvents = false, history = "combined") } },
                        onRetryEvents = { scope.launch { currentController.load(club.clubId, club.title, sportsYear, includeStatistics = false, history = "combined") } },
                        entries = {
                            AndroidClubSportsEntry(club) { showSports = true }
                            history?.let { AndroidClubHistoryEntry(it) { showHistory = true } }
                        },
                        extras = {
                            // Caller-provided extras replace the default influence and awards blocks.
                            if (overviewExtras != null) {
                                overviewExtras()
                            } else {
                                // Keying on clubId discards the remembered state of these blocks
                                // when the club changes, so they start fresh for the new club.
                                key(club.clubId) {
                                    AndroidRatingClubInfluence(clubId = club.clubId, title = club.title)
                                    AndroidRatingClubAwards(clubId = club.clubId, title = club.title)
                                }
                            }
                        },
                    )
                }
            }
            }
        }
        else -> LazyColumn(modifier = Modifier.fillMaxSize().testTag(if (activityRouteIsPlayer) "rating_player" else "rating_club"), contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 24.dp + androidTabBarClearance()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { TextButton(onClick = onBack, modifier = Modifier.testTag("rating_club_back"), content = { Text("Back") }) }
            item { AndroidRatingIdentityCard(club = club, player = activityRouteIsPlayer) }
            // Players and rows with a blank club id get only the back button and the identity
            // card; the club sections need a usable id.
            if (!activityRouteIsPlayer && club.clubId.isNotBlank()) {
                item { AndroidClubSportsEntry(club) { showSports = true } }
                // The history entry appears only once history has loaded, so it is added to the
                // list after the fetch completes.
                history?.let { item { AndroidClubHistoryEntry(it) { showHistory = true } } }
                item { AndroidRatingClubStats(clubId = club.clubId, title = club.title) }
                item { AndroidRatingClubEvenings(clubId = club.clubId) }
                item { AndroidRatingClubAwards(clubId = club.clubId, title = club.title) }
                item { AndroidRatingClubInfluence(clubId = club.clubId, title = club.title) }
            }
        }
    }
}
