/*
 * Builds the games tab as one Compose screen that shows a list of upcoming evenings and live
 * games, or replaces it with a live feed, a closed-games view or event details, depending on which
 * selection state is set. The screen state lives in remembered variables, first filled from the
 * passed-in lists or the offline cache. A keyed LaunchedEffect loads events and polls live games
 * into that state, and smaller effects react to deep-link ids and city links. The registration
 * sheet and cancel dialog are drawn on top of whatever is shown, and both send their requests
 * through the local submit.
 */
@file:JvmName("AndroidGamesScreenKt")

package app.velvilin.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidEventCancellationRepository
import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinEventsApi
import app.velvilin.android.network.acceptsRegistration
import app.velvilin.android.network.asLiveGame
import app.velvilin.android.network.cachedLiveFetch
import app.velvilin.android.network.eveningEnd
import app.velvilin.android.network.loadAndroidGames
import app.velvilin.android.network.resolveLinkedEvent
import app.velvilin.android.network.upcomingAt
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.android.session.AndroidSession
import kotlinx.coroutines.launch

/**
 * Games tab: upcoming evenings and live games, with the live feed, event details,
 * registration sheet and cancel dialog opened over them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AndroidGamesScreen(
    session: AndroidSession? = null,
    events: List<AndroidUpcomingEvent>? = null,
    liveGames: List<AndroidLiveGame>? = null,
    liveFeedEvents: List<AndroidLiveEvent>? = null,
    liveRefreshMs: Long = 5_000L,
    liveFetch: (() -> Result<List<AndroidLiveGame>>)? = null,
    onToggleRegistration: ((String, Boolean, String) -> Unit)? = null,
    onShare: ((String) -> Unit)? = null,
    openEventId: String? = null,
    openLiveId: String? = null,
    initialCity: String? = null,
    onLinkOpened: () -> Unit = {},
    detailFetch: ((String) -> Result<AndroidUpcomingEvent?>)? = null,
    cancellationRepository: AndroidEventCancellationRepository? = null,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the token so signing in or out builds a new controller; a null or blank token fails
    // with "signed_out" without calling the API.
    val linkController = remember(session?.token) {
        AndroidSocialLinkController(scope) { provider ->
            val token = session?.token
            if (!token.isNullOrBlank()) VelviLinEventsApi().socialLinkUrl(token, provider)
            else Result.failure(IllegalStateException("signed_out"))
        }
    }
    // Closes the old controller when the key changes or the screen leaves composition.
    DisposableEffect(linkController) { onDispose { linkController.close() } }
    val context = LocalContext.current
    val cache = AndroidOfflineCache(context)

    // Sets only the starting value: passed-in events come first, then the cached list; later loads
    // write here through the load effect.
    var loaded by remember { mutableStateOf<List<AndroidUpcomingEvent>?>(events ?: savedUpcoming(cache)) }
    var lives by remember { mutableStateOf<List<AndroidLiveGame>?>(liveGames ?: savedLives(cache)) }
    var busyEventId by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var liveError by remember { mutableStateOf<String?>(null) }
    var selectedLive by remember { mutableStateOf<AndroidLiveGame?>(null) }
    // Lets the long-running poll callback read the current selection without restarting the effect
    // each time it changes.
    val openLive by rememberUpdatedState(selectedLive)
    var selectedEvent by remember { mutableStateOf<AndroidUpcomingEvent?>(null) }
    var signupEvent by remember { mutableStateOf<AndroidUpcomingEvent?>(null) }
    // The clock is driven by the evening end times of listed, selected and sign-up events; now
    // feeds the list filter, details and the sheet.
    val now by rememberEventAvailabilityTime(
        (loaded.orEmpty() + listOfNotNull(selectedEvent, signupEvent)).mapNotNull { it.eveningEnd() }
    )
    var signupDone by remember { mutableStateOf(false) }
    var signupError by remember { mutableStateOf<String?>(null) }
    var cancelTarget by remember { mutableStateOf<AndroidUpcomingEvent?>(null) }
    var closedOpen by remember { mutableStateOf(false) }
    // Pull-to-refresh increments this, and the load effect restarts because it is one of its keys.
    var retry by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    val (nickname, onNicknameChange) = rememberGuestNickname(session)
    // After a cancellation, drops the event from the list and clears every selection pointing at
    // it, so no details, sheet or dialog stays open on a removed event.
    val cancellation = rememberGamesEventCancellation(session, cancellationRepository, cache) { eventId ->
        loaded = loaded?.filterNot { it.id == eventId }
        if (selectedEvent?.id == eventId) selectedEvent = null
        if (signupEvent?.id == eventId) signupEvent = null
        if (cancelTarget?.id == eventId) cancelTarget = null
    }

    // Registration errors go to the sign-up sheet; cancellation errors to the screen.
    fun submit(event: AndroidUpcomingEvent, register: Boolean, nick: String, note: String?) {
        // Receives the current list and selected id plus setters, so the outcome can update the
        // list, the open details and the sheet's done flag.
        submitGamesRegistration(
            event, register, nick, note, session, loaded, selectedEvent?.id, onToggleRegistration,
            { busyEventId = it },
            { message -> if (register) signupError = message else error = message },
            { loaded = it },
            { selectedEvent = it },
            { signupDone = true },
        )
    }

    // Resets the sheet's result first so an earlier success or error doesn't show on the new
    // event.
    fun openSignup(event: AndroidUpcomingEvent) {
        signupError = null
        signupDone = false
        signupEvent = event
    }

    // Any key change cancels the running poll and starts loading and polling again.
    LaunchedEffect(events, liveGames, session?.token, retry) {
        // The spinner shows only when there is nothing to display; with cached or passed-in events
        // the old list stays visible while reloading.
        if (events == null && loaded == null) refreshing = true
        // Cancelled ids are filtered out so a reload can't bring back an event that was just
        // cancelled; the second callback is ignored.
        loadAndroidGames(
            events, liveGames ?: emptyList(),
            { games, message -> loaded = games?.filterNot { cancellation.cancelledIds.contains(it.id) }; error = message; refreshing = false },
            { _, _ -> },
            session?.token, cache,
        )
        // A supplied liveFetch replaces the cache-backed fetch.
        pollLiveGames(liveGames, liveRefreshMs, liveFetch ?: cachedLiveFetch(cache)) { games, message ->
            lives = games
            liveError = message
            // Keep the open live feed on the latest copy of its game.
            openLive?.let { open ->
                games?.firstOrNull { it.id == open.id }?.let { fresh ->
                    selectedLive = fresh
                    // The refreshed copy is also saved to the cache.
                    rememberLiveGame(cache, fresh)
                }
            }
        }
    }

    // A city link closes whatever is open over the list.
    LaunchedEffect(initialCity) {
        // A null or blank city does nothing; otherwise the details and live feed close, while the
        // sheet and dialog are left as they are.
        if (!initialCity.isNullOrBlank()) {
            closedOpen = false
            selectedEvent = null
            selectedLive = null
        }
    }

    // Re-runs when the list changes, so a link that arrives before the list loads is resolved once
    // it does; onLinkOpened fires only when an event is found.
    LaunchedEffect(openEventId, loaded) {
        resolveLinkedEvent(openEventId, loaded, events, session?.token)?.let { found -> selectedEvent = found; onLinkOpened() }
    }

    // Same pattern for live links: it retries on each poll result until the id matches.
    LaunchedEffect(openLiveId, lives) {
        openLinkedLive(openLiveId, lives)?.let { found -> selectedLive = found; onLinkOpened() }
    }

    Box(
        Modifier.fillMaxSize().testTag("games_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Local copies allow smart casts inside the lambdas; the order of checks below is live
        // feed, then closed view, then details, then the list.
        val liveSnapshot = selectedLive
        val eventSnapshot = selectedEvent
        if (liveSnapshot != null) AndroidGamesLiveFeed(liveSnapshot, liveFeedEvents, onClose = { selectedLive = null })
        else if (closedOpen && session != null) AndroidGamesClosed(session, onClose = { closedOpen = false })
        else if (eventSnapshot != null) {
            AndroidGamesOpenedDetails(
                eventSnapshot,
                session,
                nickname,
                busyEventId == eventSnapshot.id,
                error,
                onNicknameChange,
                { selectedEvent = null },
                onShare,
                {
                    // The game is taken from the polled list if present, otherwise from the cache,
                    // otherwise built from the event itself.
                    val known = lives?.firstOrNull { it.id == eventSnapshot.liveGameId }
                    val game = cachedLiveOpen(known, eventSnapshot.liveGameId, cache) ?: eventSnapshot.asLiveGame()
                    // If no source gives a game, nothing happens and the details stay open.
                    if (game != null) {
                        selectedLive = game
                        selectedEvent = null
                        signupEvent = null
                        rememberLiveGame(cache, game)
                        // The game came from cache or the event itself, so fetch a fresh copy.
                        if (known == null) {
                            scope.launch {
                                // The fetched copy replaces the feed only if the user is still on
                                // the same game, but it is cached either way.
                                openLinkedLive(game.id, null)?.let { fresh ->
                                    if (selectedLive?.id == game.id) selectedLive = fresh
                                    rememberLiveGame(cache, fresh)
                                }
                            }
                        }
                    }
                },
                {
                    // A registered viewer is sent to the cancel dialog; anyone else gets the
                    // sign-up sheet.
                    if (viewerIsRegistered(eventSnapshot, session, nickname)) cancelTarget = eventSnapshot
                    else openSignup(eventSnapshot)
                },
                detailFetch,
                events != null,
                { provider ->
                    linkController.open(provider, { url ->
                        val opened = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        // runCatching also catches the case where no app can handle the URL, and
                        // turns it into a screen error.
                        if (opened.isFailure) error = "Не удалось открыть приложение"
                    }) { error = "Не удалось открыть подтверждение аккаунта" }
                },
                now,
                { AndroidEventCancellationControls(cancellation, eventSnapshot, session) },
                { next ->
                    if (!cancellation.cancelledIds.contains(next.id)) {
                        // Replaces the matching entry, or starts a one-item list if nothing is
                        // loaded; a cancelled event is skipped so a late detail response can't
                        // bring it back.
                        loaded = loaded?.map { if (it.id == next.id) next else it } ?: listOf(next)
                        selectedEvent = next
                    }
                },
            )
        } else {
            // Pulling increments retry, which restarts the load effect above.
            PullToRefreshBox(refreshing, { retry += 1 }, Modifier.fillMaxSize().testTag("games_refresh")) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(20.dp, 24.dp, 20.dp, 24.dp + androidTabBarClearance()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item { AndroidGamesHeader() }
                    // One item per cancellation receipt, keyed by event id so items stay stable as
                    // receipts change.
                    cancellation.receipts.forEach { receipt ->
                        item(key = "cleanup-${receipt.eventId}") {
                            AndroidEventCancellationReceiptCard(cancellation, receipt)
                        }
                    }
                    item {
                        AndroidGamesLiveSection(lives, liveError) { selectedLive = it; rememberLiveGame(cache, it) }
                    }
                    item {
                        // upcomingAt(now) filters the list by the current time. A tap on the
                        // action goes to cancel if registered, to sign-up if the event accepts it,
                        // otherwise to details.
                        AndroidGamesCalendar(
                            loaded?.upcomingAt(now), error, session, busyEventId, nickname,
                            { selectedEvent = it },
                            { event, isRegistered ->
                                if (isRegistered) cancelTarget = event
                                else if (event.acceptsRegistration()) openSignup(event)
                                else selectedEvent = event
                            },
                            { closedOpen = true },
                            initialCity,
                        )
                    }
                }
            }
        }
        // Drawn after the main content inside the Box, so the sheet sits on top of it; closing
        // also clears done and error for the next opening.
        signupEvent?.let { event ->
            AndroidGamesRegistrationSheet(
                event, nickname, busyEventId == event.id, signupError, signupDone, onNicknameChange,
                { nick, note -> submit(event, true, nick, note) },
                { signupEvent = null; signupDone = false; signupError = null },
                now,
            )
        }
        // The dialog shows over any content as long as a cancel target is set.
        cancelTarget?.let { event ->
            AndroidGamesCancelDialog(
                event, nickname, registrationAppOnlyCancel(event, session?.userId),
                { cancelTarget = null },
                {
                    // The target is cleared before submitting; with register false, any error goes
                    // to the screen error, not the sheet.
                    cancelTarget = null
                    // Uses the nickname the viewer registered with, falling back to the current
                    // nickname when that is blank.
                    submit(event, false, event.viewerRegistrationNickname.ifBlank { nickname }, null)
                },
            )
        }
    }
}
