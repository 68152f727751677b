/*
 * Builds the Home tab for a signed-in session or a guest player, combining the event feed, live
 * games, club leaderboards and player progress into one pull-to-refresh list. Each source starts
 * from injected parameters or from the offline cache, and three LaunchedEffects then refresh it:
 * player progress, the event feed followed by live-game polling, and the leaderboards. Several
 * counters are shared across these parts: bumping feedRetry reruns both the feed and the progress
 * effects, and progressRetry reruns only progress. The route card is built once and shown in
 * whichever of three slots androidHomeRoutePlacement picks.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidStatsLeaderboards
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.AndroidPublicHttpCache
import app.velvilin.android.network.cachedLiveFetch
import app.velvilin.android.network.clubCityLine
import app.velvilin.android.network.eveningEnd
import app.velvilin.android.network.formatEventWhen
import app.velvilin.android.network.homeClubName
import app.velvilin.android.network.loadAndroidGames
import app.velvilin.android.network.nextClubEvening
import app.velvilin.android.network.pickHomeRoute
import app.velvilin.android.network.playerNamed
import app.velvilin.android.network.preferredHomeClub
import app.velvilin.android.network.upcomingAt
import app.velvilin.android.session.AndroidGuestPlayerSelection
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.android.session.AndroidPlayerProgressDiskCache
import app.velvilin.android.session.AndroidPlayerProgressStore
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.loadHomeBoards
import app.velvilin.android.session.loadSavedCity
import app.velvilin.android.session.progressPlayerId
import app.velvilin.android.session.rememberEventReadSession

@Composable
fun AndroidHomeScreen(
    session: AndroidSession? = null,
    guestPlayer: AndroidGuestPlayerSelection? = null,
    onOpenGames: () -> Unit = {},
    onOpenJudgeMode: () -> Unit = {},
    onOpenProfile: () -> Unit = {},
    onOpenRating: () -> Unit = {},
    // Optional preloaded data; null makes Home load it itself.
    events: List<AndroidUpcomingEvent>? = null,
    liveGames: List<AndroidLiveGame>? = null,
    // Null lets Home load the leaderboards when no events or live games are injected.
    boards: AndroidStatsLeaderboards? = null,
    liveRefreshMs: Long = 5_000L,
    liveFetch: (() -> Result<List<AndroidLiveGame>>)? = null,
    onOpenEvent: (String) -> Unit = { onOpenGames() },
    onToggleRegistration: ((String, Boolean) -> Unit)? = null,
    // Injected progress owner; null builds one backed by the disk cache.
    progressOwner: AndroidPlayerProgressStore? = null,
    // While false, a signed-in session only loads cached progress.
    coreVerified: Boolean = true,
    // Called on pull-to-refresh after the feed reload is requested.
    onRefreshEnrichment: () -> Unit = {},
    // Opens statistics for a player id.
    onOpenStatistics: (String) -> Unit = {},
    // Defaults to the profile route.
    onFindProfile: () -> Unit = onOpenProfile,
    // Opens one statistics section for a player id; defaults to the statistics top.
    onOpenStatisticsSection: (String, AndroidStatisticsSection) -> Unit = { id, _ -> onOpenStatistics(id) },
    // Opens a live game by id; defaults to the games feed.
    onOpenLive: (String) -> Unit = { onOpenGames() },
    // Opens a club by id; defaults to the rating.
    onOpenClub: (String) -> Unit = { onOpenRating() },
) {
    val context = LocalContext.current
    // A session always wins over a guest, even when its user id is blank. For example, userId " 42
    // " gives "account:42", a guest id "7" gives "guest:7", and a blank id gives null instead of
    // falling back to the guest.
    val cacheIdentity = if (session != null) {
        session.userId.trim().takeIf(String::isNotEmpty)?.let { "account:$it" }
    } else {
        guestPlayer?.playerId?.trim()?.takeIf(String::isNotEmpty)?.let { "guest:$it" }
    }
    // An injected owner is reused as is. Otherwise a new disk-backed store is created whenever the
    // identity changes, so progress cached for one account is not served to another.
    val progressOwner = remember(progressOwner, cacheIdentity) {
        // Rebuilt when the cache identity changes.
        progressOwner ?: AndroidPlayerProgressStore(AndroidPlayerProgressDiskCache(context.applicationContext))
    }
    // Incremented by the progress card's retry, which reruns only the progress effect.
    val progressRetry = remember { mutableStateOf(0) }
    val progressPlayerId = progressPlayerId(session, guestPlayer)
    // Both caches are constructed on every composition and are not remembered.
    val offline = AndroidOfflineCache(context)
    val publicCache = AndroidPublicHttpCache(context)
    // Remembered without keys, so only the first composition seeds it. Later values arrive through
    // the feed effect's onEvents.
    val loadedEvents = remember {
        mutableStateOf(events ?: offline.savedUpcoming())
    }
    val lives = remember {
        // Injected live games win. Injected events without live games start empty rather than
        // reading saved lives, so cached data is not mixed with injected data.
        mutableStateOf(liveGames ?: if (events != null) emptyList() else offline.savedLives())
    }
    val loadedBoards = remember {
        // Saved boards are read only when nothing was injected. Any injected feed data starts the
        // boards at null unless boards were given too.
        mutableStateOf(boards ?: if (events == null && liveGames == null) offline.savedBoards() else null)
    }
    // Read state for the event feed, keyed by the signed-in user.
    val eventReads = rememberEventReadSession(session?.userId.orEmpty())
    // Holds the error from the last feed load, or null when it succeeded. The route card shows it
    // and uses it to decide whether a tap retries.
    val failure = remember { mutableStateOf<String?>(null) }
    // Bumped to re-run the feed load.
    val feedRetry = remember { mutableStateOf(0) }
    // True while a feed load runs with nothing loaded yet.
    val refreshing = remember { mutableStateOf(false) }

    // A pull-to-refresh bumps feedRetry, which is a key here, so it reloads progress as well as
    // the feed. Flipping coreVerified to true reruns the effect with a full load.
    LaunchedEffect(progressPlayerId, cacheIdentity, session?.homeClubId, progressRetry.value, feedRetry.value, coreVerified) {
        if (session != null && !coreVerified) {
            // Before core verification a signed-in session reads only the cached progress.
            progressOwner.loadCachedOnly(progressPlayerId, cacheIdentity)
        } else {
            progressOwner.load(progressPlayerId, cacheIdentity)
        }
    }

    // The session token is a key, so signing in or out reloads the feed. The refresh indicator is
    // raised only when nothing has been loaded and no events were injected. onEvents always clears
    // it, whatever the outcome.
    LaunchedEffect(events, liveGames, feedRetry.value, session?.token) {
        if (events == null && loadedEvents.value == null) refreshing.value = true
        // Live games come from the polling below, so the live callback ignores its result.
        loadAndroidGames(
            events = events,
            liveGames = liveGames.orEmpty(),
            onEvents = { evs, error ->
                loadedEvents.value = evs
                failure.value = error
                refreshing.value = false
            },
            onLive = { _, _ -> },
            token = session?.token,
            cache = offline,
            readSession = eventReads,
        )
        // Injected live games, or injected events without a fetcher, fix the initial live list.
        val liveOverride = when {
            // For example, liveGames = [g1] gives [g1]. Events injected with no liveFetch give [].
            // Otherwise the result is null and polling supplies the list.
            liveGames != null -> liveGames
            liveFetch == null && events != null -> emptyList()
            else -> null
        }
        // Runs only after loadAndroidGames returns, in the same coroutine. Any key change cancels
        // this effect and starts it again from the feed load. onUpdate ignores its second
        // argument, so polling errors never reach failure.
        pollLiveGames(
            provided = liveOverride,
            refreshMs = liveRefreshMs,
            fetch = liveFetch ?: cachedLiveFetch(offline),
            onUpdate = { games, _ -> lives.value = games },
        )
    }

    // Keyed only on boards. The events and liveGames checks below read their values from the
    // launch that is running.
    LaunchedEffect(boards) {
        if (boards != null) {
            loadedBoards.value = boards
            return@LaunchedEffect
        }
        // Injected events or live games skip the board load.
        if (events != null || liveGames != null) return@LaunchedEffect
        // A null fetch leaves the saved or previous boards in place.
        val fetched = loadHomeBoards(offline, publicCache) ?: return@LaunchedEffect
        loadedBoards.value = fetched
    }

    // The fallback order is the session display name, then the guest nickname, then the fixed app
    // name.
    val displayName = session?.displayName
        ?: guestPlayer?.nickname
        ?: "VelviLin"
    // Both the club header and the club card use this board, so they always describe the same
    // club.
    val board = preferredHomeClub(session, loadedBoards.value)
    val clubName = homeClubName(session, board)

    // Evening end times drive the clock that drops ended events.
    val eveningEnds = loadedEvents.value.orEmpty().mapNotNull { it.eveningEnd() }
    // visibleAt is a time state driven by the evening end times. As it advances, upcomingAt drops
    // events whose evening has ended, without a new fetch.
    val visibleAt = rememberEventAvailabilityTime(eveningEnds)
    // Null means nothing is loaded yet, which stays distinct from an empty list.
    val upcoming = loadedEvents.value?.let { events -> events.upcomingAt(visibleAt.value) }
    val cityEvents = upcoming?.inCity(loadSavedCity(context))
    // The set of ids of the live games on screen is given to pickHomeRoute along with the city
    // events and the user id.
    val visibleLiveGameIds = lives.value.orEmpty().mapTo(mutableSetOf()) { it.id }
    val routeChoice = pickHomeRoute(cityEvents, session?.userId, visibleLiveGameIds)
    val nextEvening = routeChoice.event
    val registered = routeChoice.registered
    // The next evening of the named club among the city events. It feeds only the signed-in
    // subtitle, and when it is null the subtitle is empty.
    val rest = nextClubEvening(clubName, cityEvents)
    val routePlacement = androidHomeRoutePlacement(
        event = nextEvening,
        eveningActive = registered,
        isTop = routeChoice.live,
        now = visibleAt.value,
    )

    // The card is defined once so that the same content can be placed in whichever slot is chosen.
    // busy is always false here, and the tap handling below decides what a retry means.
    val routeCard: @Composable () -> Unit = {
        AndroidHomeRouteCard(
            event = nextEvening,
            registered = registered,
            live = routeChoice.live,
            busy = false,
            error = failure.value,
            onAction = {
                if (failure.value != null && nextEvening == null) {
                    // A failed load with no event to show turns the tap into a feed reload instead
                    // of navigation.
                    feedRetry.value += 1
                } else if (routeChoice.live) {
                    // Opens the followed live game by id.
                    onOpenLive(nextEvening?.liveGameId.orEmpty())
                } else if (nextEvening != null && session != null) {
                    // Only a signed-in session opens the event itself; others get the games list.
                    onOpenEvent(nextEvening.id)
                } else {
                    // Guests, and signed-in users with no chosen event, land on the games list.
                    onOpenGames()
                }
            },
        )
    }

    // True only for the after-summary slot, where the progress card hosts the route card.
    // routePlacement holds a single value, so at most one of the three slots matches.
    val embedRoute = routePlacement == AndroidHomeRoutePlacement.AfterSummary
    val progressSignedIn = session != null
    val progressAchievements = session?.achievementProgress.orEmpty()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("home_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // A refresh bumps feedRetry, which restarts the feed, live polling and progress effects,
        // and then asks the caller to refresh its enrichment.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                feedRetry.value += 1
                onRefreshEnrichment()
            },
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .testTag("home_refresh"),
        ) {
        // The bottom padding adds the tab bar clearance so the last item is not covered by the tab
        // bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 12.dp,
                end = 16.dp,
                bottom = 24.dp + androidTabBarClearance(),
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                AndroidHomeHeader(
                    displayName = displayName,
                    clubName = clubName,
                    city = board?.let(::clubCityLine).orEmpty(),
                    // The avatar falls back to the player's leaderboard avatar, then the club logo.
                    logoUrl = board?.logoUrl.orEmpty(),
                    logoBackground = board?.logoBackground ?: "dark",
                    photoUrl = session?.avatarUrl.orEmpty()
                        .ifBlank { loadedBoards.value?.playerNamed(displayName)?.avatarUrl.orEmpty() }
                        .ifBlank { board?.logoUrl.orEmpty() },
                    isGuest = session == null,
                )
            }
            if (routePlacement == AndroidHomeRoutePlacement.Top) {
                item { routeCard() }
            }
            item {
                // Reading state inside the item lets progress updates recompose this card.
                val snapshot = progressOwner.state
                AndroidHomeProgressCard(
                    state = snapshot,
                    onDetails = onOpenStatistics,
                    selectedPlayerId = progressPlayerId,
                    isAuthenticated = progressSignedIn,
                    accountPlayerId = session?.playerId,
                    achievements = progressAchievements,
                    syncStatus = progressOwner.syncStatus,
                    onOpenGames = onOpenGames,
                    onOpenHistory = progressPlayerId?.let { id ->
                        { onOpenStatisticsSection(id, AndroidStatisticsSection.Games) }
                    },
                    onOpenTournaments = progressPlayerId?.let { id ->
                        { onOpenStatisticsSection(id, AndroidStatisticsSection.Tournaments) }
                    },
                    onOpenAchievements = progressPlayerId?.let { id ->
                        { onOpenStatisticsSection(id, AndroidStatisticsSection.Achievements) }
                    },
                    // The route card sits inside the progress card only for the after-summary placement.
                    afterSummary = if (embedRoute) routeCard else null,
                    onOpenProfile = onOpenProfile,
                    onFindProfile = onFindProfile,
                    retry = { progressRetry.value += 1 },
                )
            }
            if (routePlacement == AndroidHomeRoutePlacement.AfterProgress) {
                item { routeCard() }
            }
            // Guests get the club list from the loaded boards and a sign-in prompt that opens the
            // profile route. Signed-in users get their own block instead.
            if (session == null) {
                item { AndroidHomeGuestClubs(leaderboards = loadedBoards.value) }
                item {
                    AndroidHomeSignInHint(
                        onOpenProfile = onOpenProfile,
                    )
                }
            } else {
                item {
                    AndroidSignedInHome(
                        session = session,
                        onOpenJudgeMode = onOpenJudgeMode,
                        onOpenClubs = onOpenRating,
                        nextEvening = rest?.let { "Следующий вечер · ${formatEventWhen(it.scheduledAt)}" }.orEmpty(),
                        logoUrl = board?.logoUrl.orEmpty(),
                        logoBackground = board?.logoBackground ?: "dark",
                        onOpenClub = {
                            val clubId = board?.clubId?.takeIf(String::isNotBlank)
                                ?: session.homeClubId?.takeIf(String::isNotBlank)
                                ?: session.clubRoles.firstOrNull()?.clubId
                            if (!clubId.isNullOrBlank()) onOpenClub(clubId) else onOpenRating()
                        },
                    )
                }
            }
        }
        }
    }
}
