/*
 * Shows the rating screen: a Me tab, a players leaderboard and a VelviLin clubs leaderboard,
 * plus a full-screen card for one chosen club. Leaderboards come from the boards argument when
 * given, else from a background network fetch that falls back to the offline cache. A club id
 * passed in through initialClubId is parked in pendingClubId until the loaded boards contain that
 * club, and is then moved into selectedClub. The body checks pendingClubId first, then
 * selectedClub, and only then draws the tabbed list, so these three states exclude each other on
 * screen.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.activity.AndroidActivityFeature
import app.velvilin.android.network.AndroidStatsLeaderboards
import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.network.VelviLinStatsApi
import app.velvilin.android.network.filterStatsRows
import app.velvilin.android.network.velvilinClubs
import app.velvilin.android.network.mergeConnectedClubs
import app.velvilin.android.network.parseConnectedClubs
import app.velvilin.android.network.parseStatsLeaderboards
import app.velvilin.android.network.preferredHomeClub
import app.velvilin.android.session.AndroidGuestPlayerSelection
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.android.session.AndroidSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.awaitCancellation

@Composable
fun AndroidRatingScreen(
    session: AndroidSession? = null,
    boards: AndroidStatsLeaderboards? = null,
    guestPlayer: AndroidGuestPlayerSelection? = null,
    onOpenStatistics: (String) -> Unit = {},
    onVisibleActivityFeature: (AndroidActivityFeature) -> Unit = {},
    initialClubId: String? = null,
    onInitialClubConsumed: () -> Unit = {}
) {
    val context = LocalContext.current
    val cache = AndroidOfflineCache(context)
    // The initial value is computed once per composition lifetime, and a later change to boards
    // reaches this state only through the effect keyed on boards below. The state is not saveable,
    // so after recreation it is seeded again and the fetch runs again.
    val loadedBoards = remember { mutableStateOf<AndroidStatsLeaderboards?>(boards ?: cache.savedBoards()) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val selectedTab = rememberSaveable {
        // The session check only sets the starting tab: Clubs when there is no session, Me when
        // there is one. Because the state is saveable, a restored tab wins over this default.
        mutableStateOf(if (session == null) AndroidRatingTab.Clubs else AndroidRatingTab.Me)
    }
    val selectedClub = remember { mutableStateOf<AndroidStatsRow?>(null) }
    val pendingClubId = rememberSaveable { mutableStateOf<String?>(null) }
    val currentOnInitialClubConsumed = rememberUpdatedState(onInitialClubConsumed)
    // Null or blank ids are ignored. Clearing selectedClub makes the pending view show instead of
    // an older club card. The consumed callback is read through rememberUpdatedState, so the
    // latest lambda runs without restarting this effect.
    LaunchedEffect(initialClubId) {
        if (!initialClubId.isNullOrBlank()) {
            pendingClubId.value = initialClubId
            selectedClub.value = null
            currentOnInitialClubConsumed.value()
        }
    }
    // The effect reruns when either key changes, so an id that arrives before the fetch finishes
    // is resolved once loadedBoards is set. If no club matches, the id stays pending and the
    // pending view shows its not-found text.
    LaunchedEffect(pendingClubId.value, loadedBoards.value) {
        val clubId = pendingClubId.value
        val loaded = loadedBoards.value
        if (clubId != null && loaded != null) {
            val club = loaded.velviLinClubById(clubId)
            if (club != null) {
                selectedClub.value = club
                pendingClubId.value = null
            }
        }
    }
    // This is true only for rows picked from the players list. Club-list rows and the home-club
    // entry set it to false.
    val canOpenClubSportsFromCard = rememberSaveable { mutableStateOf(false) }
    val query = rememberSaveable { mutableStateOf("") }
    // The handler is enabled only while the pending view or a club card is shown. Clearing both
    // states sends back to the list instead of leaving the screen.
    BackHandler(enabled = selectedClub.value != null || pendingClubId.value != null) {
        selectedClub.value = null
        pendingClubId.value = null
    }

    // Boards supplied by the caller skip the network entirely. A later change from non-null to
    // null starts a new fetch.
    LaunchedEffect(boards) {
        if (boards != null) {
            loadedBoards.value = boards
            return@LaunchedEffect
        }
        // Load leaderboards off the main thread; fall back to the offline cache when the request fails.
        val cancelled = AtomicBoolean(false)
        Thread {
            val api = VelviLinStatsApi()
            // The two requests run one after the other on this worker thread. A failed clubs
            // request only yields an empty connected-clubs list.
            val result = api.fetchLeaderboardsRaw()
            val clubsResult = api.fetchConnectedClubsRaw()
            val clubsJson = clubsResult.getOrNull()
            val connectedClubs = clubsJson?.let { parseConnectedClubs(it) }.orEmpty()
            // Every state write and cache access from the fetch is posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                if (cancelled.get()) return@post
                val leaderboardsJson = result.getOrNull()
                if (leaderboardsJson != null) {
                    // Only the raw leaderboards JSON is cached, so boards rebuilt from the cache
                    // below have no connected clubs merged in.
                    cache.save("stats", leaderboardsJson)
                    loadedBoards.value = mergeConnectedClubs(parseStatsLeaderboards(leaderboardsJson), connectedClubs)
                } else {
                    val cached = cache.load("stats")
                    if (cached != null) {
                        loadedBoards.value = parseStatsLeaderboards(cached)
                    } else {
                        // The error is set only when both the network and the cache fail. It is
                        // shown only where loadedBoards is still null.
                        loadError.value = "Не удалось загрузить рейтинг"
                    }
                }
            }
        }.start()
        try {
            awaitCancellation()
        } finally {
            cancelled.set(true)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .testTag("rating_screen")
    ) {
        // When loadedBoards is null, the pending view shows the load error or a loading text. When
        // boards exist, it means the club was not found, because the resolving effect would
        // otherwise have cleared the pending id.
        if (pendingClubId.value != null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top
            ) {
                VelviLinInlineNavigation(
                    title = "Клуб",
                    leading = {
                        TextButton(
                            modifier = Modifier.testTag("rating_club_back"),
                            onClick = { pendingClubId.value = null }
                        ) { Text("Назад") }
                    }
                )
                EmptyInfoCard(
                    "Клуб",
                    if (loadedBoards.value == null) {
                        loadError.value ?: "Загружаем сведения о клубе…"
                    } else {
                        "Этот клуб пока не найден в списке. Попробуйте открыть его из списка клубов."
                    },
                    VelviLinCardTone.Ios
                )
            }
            return@Box
        }
        val club = selectedClub.value
        if (club != null) {
            AndroidRatingClubCard(
                club = club,
                session = session,
                isPlayer = canOpenClubSportsFromCard.value,
                onVisibleActivityFeature = onVisibleActivityFeature,
                onBack = { selectedClub.value = null }
            )
            return@Box
        }
        // The bottom padding adds androidTabBarClearance, so the last item can scroll above the
        // tab bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 12.dp,
                end = 16.dp,
                bottom = 24.dp + androidTabBarClearance()
            ),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                Text("Рейтинг")
            }
            item {
                AndroidRatingSectionBar(
                    selected = selectedTab.value,
                    onSelect = { selectedTab.value = it }
                )
            }
            // The search field is hidden on the Me tab. The query is kept across tab switches and
            // filters whichever list is shown.
            if (selectedTab.value != AndroidRatingTab.Me) {
                item {
                    AndroidRatingSearch(
                        query = query.value,
                        onQuery = { query.value = it }
                    )
                }
            }
            if (selectedTab.value == AndroidRatingTab.Me) {
                // The entry appears only when preferredHomeClub returns a club. Opening it always
                // disables the sports shortcut on the card.
                preferredHomeClub(session, loadedBoards.value)?.let { club ->
                    item {
                        AndroidClubSportsEntry(club = club) {
                            selectedClub.value = club
                            canOpenClubSportsFromCard.value = false
                        }
                    }
                }
            }
            item {
                AndroidRatingBody(
                    tab = selectedTab.value,
                    session = session,
                    leaderboards = loadedBoards.value,
                    error = loadError.value,
                    query = query.value,
                    guestPlayer = guestPlayer,
                    onOpenStatistics = onOpenStatistics,
                    onRowSelected = { row, canOpenClubSports ->
                        selectedClub.value = row
                        canOpenClubSportsFromCard.value = canOpenClubSports
                    }
                )
            }
            // The Me tab adds the signed-in player's game history and club map.
            if (selectedTab.value == AndroidRatingTab.Me && session != null) {
                item { AndroidRatingMeHistory(session.token) }
                item { AndroidRatingMeInfluence(session.token) }
            }
        }
    }
}

/**
 * Searches only velvilinClubs and returns the first row whose clubId or id equals the given id,
 * ignoring case. For example, "ABC" matches a row with clubId "abc".
 */
private fun AndroidStatsLeaderboards.velviLinClubById(id: String): AndroidStatsRow? =
    velvilinClubs.firstOrNull { row ->
        row.clubId.equals(id, ignoreCase = true) || row.id.equals(id, ignoreCase = true)
    }

@Composable
private fun AndroidRatingBody(
    tab: AndroidRatingTab,
    session: AndroidSession?,
    leaderboards: AndroidStatsLeaderboards?,
    error: String?,
    query: String,
    guestPlayer: AndroidGuestPlayerSelection?,
    onOpenStatistics: (String) -> Unit,
    onRowSelected: (AndroidStatsRow, Boolean) -> Unit
) {
    // Branch order matters. The Me tab renders whatever the load state is. The error card needs
    // both missing boards and an error. Every tab other than Me and Players falls through to the
    // clubs list. The Boolean passed to onRowSelected is true for player rows and false for club
    // rows.
    when {
        tab == AndroidRatingTab.Me -> AndroidRatingMeCard(
            session = session,
            selection = guestPlayer,
            onDetails = onOpenStatistics
        )
        leaderboards == null && error != null -> EmptyInfoCard("Пока пусто", error)
        leaderboards == null -> EmptyInfoCard("Рейтинг", "Загружаем таблицы VelviLin.")
        tab == AndroidRatingTab.Players -> AndroidRatingRowList(
            "Глобальный рейтинг игроков",
            filterStatsRows(leaderboards.players, query)
        ) { onRowSelected(it, true) }
        else -> AndroidRatingRowList(
            "Клубы VelviLin",
            filterStatsRows(leaderboards.velvilinClubs, query)
        ) { onRowSelected(it, false) }
    }
}
