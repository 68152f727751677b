/*
 * Drives the games tab: it shows upcoming events and live games, and lets the user open one event,
 * a live game, closed games, a calendar or an announcement editor over the list. Event and
 * live-game lists come from the parameters or from AndroidOfflineCache first, then are refreshed
 * by one effect that loads events and polls live games. Registration, cancellation, roster search,
 * social links and detail refresh each have a controller that is remembered against the session
 * and disposed when the session keys change. All overlays and dialogs are driven by a few
 * MutableState holders, and the `when` block shows exactly one main view in priority order. Every
 * callback that receives a changed event writes it back into both `loaded` and `selectedEvent`, so
 * the list and the open details stay in step.
 */
package app.velvilin.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.activity.AndroidActivityFeature
import app.velvilin.android.game.AndroidJudgeRosterSearch
import app.velvilin.android.game.EventRosterPlayerSearchCache
import app.velvilin.android.network.AndroidClubOverviewPlayerSource
import app.velvilin.android.network.AndroidEventAnnouncementEditRepository
import app.velvilin.android.network.AndroidEventAnnouncementEditSnapshot
import app.velvilin.android.network.AndroidEventCancellationRepository
import app.velvilin.android.network.AndroidEventRosterRepository
import app.velvilin.android.network.AndroidJudgePlayerSuggestionsApi
import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.LiveAndroidEventAnnouncementEditRepository
import app.velvilin.android.network.LiveAndroidEventRosterRepository
import app.velvilin.android.network.ManagedClubEvent
import app.velvilin.android.network.acceptsRegistration
import app.velvilin.android.network.asLiveGame
import app.velvilin.android.network.cachedLiveFetch
import app.velvilin.android.network.eveningEnd
import app.velvilin.android.network.loadAndroidGames
import app.velvilin.android.network.resolveLinkedEvent
import app.velvilin.android.network.upcomingAt
import app.velvilin.android.release.AndroidPositiveMoments
import app.velvilin.android.session.AndroidEventCancellationHistory
import app.velvilin.android.session.AndroidEventRegistrationController
import app.velvilin.android.session.AndroidEventRosterPlayerCache
import app.velvilin.android.session.AndroidGamesDetailsRefresh
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.android.session.AndroidPersonalSocialOwner
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.rememberEventReadSession
import app.velvilin.client.events.RegistrationPhase
import java.time.Instant
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AndroidGamesScreen(
    session: AndroidSession? = null,
    events: List<AndroidUpcomingEvent>? = null,
    liveGames: List<AndroidLiveGame>? = null,
    liveFeedEvents: List<AndroidLiveEvent>? = null,
    liveRefreshMs: Long = 5_000L,
    liveFetch: (() -> Result<List<AndroidLiveGame>>)? = null,
    onToggleRegistration: ((String, Boolean, String?) -> Unit)? = null,
    onShare: ((String) -> Unit)? = null,
    openEventId: String? = null,
    openLiveId: String? = null,
    initialCity: String? = null,
    onLinkOpened: () -> Unit = {},
    onVisibleActivityFeature: (AndroidActivityFeature) -> Unit = {},
    detailFetch: ((String) -> Result<AndroidUpcomingEvent>)? = null,
    cancellationRepository: AndroidEventCancellationRepository? = null,
    cancellationHistory: AndroidEventCancellationHistory? = null,
    registrationOwner: AndroidEventRegistrationController? = null,
    onCalendarVisibilityChange: (Boolean) -> Unit = {},
    onDetailsVisibilityChange: (Boolean) -> Unit = {},
    announcementEditRepository: AndroidEventAnnouncementEditRepository? = null,
    personalSocialOwner: AndroidPersonalSocialOwner? = null,
) {
    // Read markers for the feed are scoped to the signed-in user id and are passed to
    // loadAndroidGames further down.
    val feedReads = rememberEventReadSession(session?.userId.orEmpty())
    val scope = rememberCoroutineScope()
    // The social link controller is rebuilt whenever the token changes, and the DisposableEffect
    // below disposes the old one on that change and when the screen leaves composition.
    val socialLinks = remember(session?.token) {
        AndroidSocialLinkController.forSession(scope, session?.token)
    }
    DisposableEffect(socialLinks) {
        onDispose { socialLinks.close() }
    }
    val context = LocalContext.current
    val cache = AndroidOfflineCache(context)
    // This is remembered without keys, so the first value wins: either the `events` argument or
    // the cached list. Later changes to `events` reach this state only through the load effect.
    val loaded: MutableState<List<AndroidUpcomingEvent>?> = remember {
        mutableStateOf(events ?: cache.savedUpcoming())
    }
    val lives: MutableState<List<AndroidLiveGame>?> = remember {
        mutableStateOf(liveGames ?: cache.savedLives())
    }
    // A registration owner passed in by the caller is used as is. The DisposableEffect still
    // disposes it when the user id or owner changes, just as it does the locally created
    // controller.
    val registration = remember(session?.userId, registrationOwner) {
        registrationOwner ?: AndroidEventRegistrationController()
    }
    DisposableEffect(registration) {
        onDispose { registration.close() }
    }
    // Roster tools exist only for a signed-in session with a non-blank token.
    val rosterController = remember(session?.token, scope) {
        // The whole chain yields null for a null session, a null token or a blank token, and every
        // roster call site uses `?.` so that case stays silent.
        session
            ?.token
            ?.takeIf { value -> value.isNotBlank() }
            ?.let { token ->
                val handler = Handler(Looper.getMainLooper())
                val source = AndroidClubOverviewPlayerSource(token)
                val repository: AndroidEventRosterRepository = LiveAndroidEventRosterRepository(token)
                val api = AndroidJudgePlayerSuggestionsApi()
                // Besides api::search, the search takes three runners: one posts work to the main
                // thread after delayMs, one runs work on a new plain Thread, and one posts work to
                // the main thread immediately.
                val search = AndroidJudgeRosterSearch(
                    api::search,
                    { delayMs, work ->
                        handler.postDelayed(
                            {
                                work()
                            },
                            delayMs,
                        )
                    },
                    { work ->
                        Thread(
                            {
                                work()
                            },
                        ).start()
                    },
                    { work ->
                        handler.post {
                                work()
                            }
                    },
                )
                // The player cache is built from the Android context, so it is tied to this
                // composition's context rather than to the token.
                val playerCache: EventRosterPlayerSearchCache = AndroidEventRosterPlayerCache(context)
                // Results from the controller go back through a main-thread post, and the loader
                // is the club overview source built with the same token.
                AndroidEventRosterController(
                    repository,
                    scope,
                    search,
                    playerCache,
                    source::load,
                    { work ->
                        handler.post {
                                work()
                            }
                    },
                )
            }
    }
    val error = remember { mutableStateOf<String?>(null) }
    val liveError = remember { mutableStateOf<String?>(null) }
    val selectedLive = remember { mutableStateOf<AndroidLiveGame?>(null) }
    // The live poll runs inside a long-lived effect, so it reads this updated state to see the
    // live game open now rather than the one captured when the effect started.
    val openLive = rememberUpdatedState(selectedLive.value)
    val selectedEvent = remember { mutableStateOf<AndroidUpcomingEvent?>(null) }
    val announcementEditEvent = remember { mutableStateOf<AndroidUpcomingEvent?>(null) }
    val announcementEditSnapshot = remember { mutableStateOf<AndroidEventAnnouncementEditSnapshot?>(null) }
    // An injected repository is used only when there is a non-blank token. Without a token this is
    // null, and both the editor branch and the edit entry are hidden.
    val announcementRepository = remember(session?.token, announcementEditRepository) {
        session
            ?.token
            ?.takeIf { value -> value.isNotBlank() }
            ?.let { token -> announcementEditRepository ?: LiveAndroidEventAnnouncementEditRepository(token) }
    }
    // When no detailFetch is given, the fallback fetch is built from the current token. The keys
    // rebuild it, and the DisposableEffect disposes the old one, whenever user, token, roles or
    // fetcher change.
    val detailsRefresh = remember(session?.userId, session?.token, session?.clubRoles, detailFetch) {
        AndroidGamesDetailsRefresh(detailFetch ?: AndroidGamesDetailsRefresh.exactFetch(session?.token.orEmpty()))
    }
    DisposableEffect(detailsRefresh) {
        onDispose { detailsRefresh.cancel() }
    }
    // A different account or role set closes any open announcement editor.
    LaunchedEffect(session?.userId, session?.token, session?.clubRoles) {
        announcementEditEvent.value = null
        announcementEditSnapshot.value = null
    }
    val signupEvent = remember { mutableStateOf<AndroidUpcomingEvent?>(null) }
    // The first busy event is searched in order: the signup target, then the open event, then the
    // loaded list. For example, if event "b" in the list is busy and neither overlay is,
    // busyEventId is "b". The list and details views use it to mark the one in-flight
    // registration.
    val busyEventId = (listOfNotNull(signupEvent.value, selectedEvent.value) + loaded.value.orEmpty())
        .firstOrNull { event -> registration.state(event.id).busy }
        ?.id
    // Availability time is derived from the evening end of every known event, including open or
    // signup events that may not be in the list. Events for which eveningEnd returns null are
    // skipped.
    val availabilityTime = rememberEventAvailabilityTime(
        (loaded.value.orEmpty() + listOfNotNull(selectedEvent.value, signupEvent.value))
            .mapNotNull { event -> event.eveningEnd() },
    )
    val cancelEvent = remember { mutableStateOf<AndroidUpcomingEvent?>(null) }
    val closedOpen = remember { mutableStateOf(false) }
    val calendarOpen = rememberSaveable { mutableStateOf(false) }
    // The default city filter label is saved across configuration changes, and the calendar uses
    // it to key its saved month state.
    val city = rememberSaveable { mutableStateOf("Все города") }
    val holder = rememberSaveableStateHolder()
    val calendarVisibility = rememberUpdatedState(onCalendarVisibilityChange)
    // rememberUpdatedState lets this effect call the newest callback, yet it fires only when
    // calendarOpen changes. The dispose below reports false so the host does not keep a stale
    // "calendar visible" flag.
    LaunchedEffect(calendarOpen.value) {
        calendarVisibility.value(calendarOpen.value)
    }
    DisposableEffect(Unit) {
        onDispose { calendarVisibility.value(false) }
    }
    val detailsVisibility = rememberUpdatedState(onDetailsVisibilityChange)
    // The key is a Boolean, so moving straight from one open event to another does not report
    // again; only opening and closing do.
    LaunchedEffect(selectedEvent.value != null) {
        detailsVisibility.value(selectedEvent.value != null)
    }
    DisposableEffect(Unit) {
        onDispose { detailsVisibility.value(false) }
    }
    val refreshKey = remember { mutableIntStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }
    // The editor, live feed, closed games, details and calendar count as overlays. The plain list
    // does not, so back is left to the host there.
    val overlayOpen = selectedLive.value != null || closedOpen.value || selectedEvent.value != null ||
        calendarOpen.value || announcementEditEvent.value != null
    // Back closes the topmost overlay; open dialogs handle back themselves.
    BackHandler(enabled = signupEvent.value == null && cancelEvent.value == null && overlayOpen) {
        // The order matches how the views stack: the editor is closed before the details it was
        // opened from, and details before the calendar they may sit on.
        if (announcementEditEvent.value != null) {
            announcementEditEvent.value = null
        } else if (selectedLive.value != null) {
            selectedLive.value = null
        } else if (closedOpen.value) {
            closedOpen.value = false
        } else if (selectedEvent.value != null) {
            selectedEvent.value = null
        } else if (calendarOpen.value) {
            calendarOpen.value = false
        }
    }
    // Keyed on the live game id, so switching between two live games reports LIVE again, and
    // closing one reports GAMES.
    LaunchedEffect(selectedLive.value?.id) {
        onVisibleActivityFeature(
            if (selectedLive.value != null) AndroidActivityFeature.LIVE else AndroidActivityFeature.GAMES,
        )
    }
    val (nickname, setNickname) = rememberGuestNickname(session)
    // The callback runs when an event is cancelled. It removes the event from the list and closes
    // the details, signup sheet or cancel dialog that points at it, so nothing still shows the
    // cancelled event.
    val cancellation = rememberGamesEventCancellation(session, cancellationRepository, cache, cancellationHistory) { id ->
        loaded.value = loaded.value?.filter { event -> event.id != id }
        if (selectedEvent.value?.id == id) {
            selectedEvent.value = null
        }
        if (signupEvent.value?.id == id) {
            signupEvent.value = null
        }
        if (cancelEvent.value?.id == id) {
            cancelEvent.value = null
        }
    }
    // This effect restarts, and Compose cancels the previous run, on new events, live games, token
    // or a pull-to-refresh bump of refreshKey. The spinner is forced on only when there is neither
    // a caller list nor loaded data.
    LaunchedEffect(events, liveGames, session?.token, refreshKey.intValue) {
        if (events == null && loaded.value == null) {
            refreshing.value = true
        }
        // The registration version is taken before loading. If a signup or cancel changes it while
        // the load runs, the fetched list is dropped so it cannot overwrite the newer registration
        // state.
        val version = registration.version
        loadAndroidGames(
            events,
            liveGames ?: emptyList(),
            { given, message ->
                // Results that predate a registration change are dropped.
                if (registration.version == version) {
                    // Events cancelled in this session are filtered out even if the server still
                    // returns them. The error message and the spinner reset are applied whether or
                    // not the list was dropped.
                    loaded.value = given?.filter { event -> event.id !in cancellation.cancelledIds }
                }
                error.value = message
                refreshing.value = false
            },
            { _, _ -> },
            session?.token,
            cache,
            feedReads,
        )
        // Polling starts only after loadAndroidGames returns in this coroutine. When no fetcher is
        // supplied, the cache-backed live fetch is used, and each result goes through
        // LiveListCollector, which gets the same state holders the list uses.
        pollLiveGames(liveGames, liveRefreshMs, liveFetch ?: cachedLiveFetch(cache)) { fetched, failure ->
            LiveListCollector(openLive, lives, liveError, selectedLive, cache)(fetched, failure)
        }
    }
    // A non-blank initial city closes every overlay so the filtered list is visible; the city
    // itself reaches the list through GamesUpcomingItem.
    LaunchedEffect(initialCity) {
        if (!initialCity.isNullOrBlank()) {
            closedOpen.value = false
            calendarOpen.value = false
            selectedEvent.value = null
            selectedLive.value = null
            announcementEditEvent.value = null
            announcementEditSnapshot.value = null
        }
    }
    // Keyed on loaded.value as well, so a link that arrives before the events load is tried again
    // once they appear. onLinkOpened is called only when resolution yields an event.
    LaunchedEffect(openEventId, loaded.value) {
        val linked = resolveLinkedEvent(openEventId, loaded.value, events, session?.token)
        if (linked != null) {
            selectedEvent.value = linked
            onLinkOpened()
        }
    }
    // Live links are retried in the same way each time the live list changes.
    LaunchedEffect(openLiveId, lives.value) {
        val linked = openLinkedLive(openLiveId, lives.value)
        if (linked != null) {
            selectedLive.value = linked
            onLinkOpened()
        }
    }
    // A confirmed booking replaces its event in the list, or becomes the only entry when nothing
    // is loaded yet. It also refreshes open details and closes the signup sheet for that event.
    val bookingPresentation = rememberProviderBookingHandoffPresentation(
        signupEvent.value,
        registration,
        session,
    ) { confirmed ->
        loaded.value = loaded.value?.map { event -> if (event.id == confirmed.id) confirmed else event }
            ?: listOf(confirmed)
        if (selectedEvent.value?.id == confirmed.id) {
            selectedEvent.value = confirmed
        }
        if (signupEvent.value?.id == confirmed.id) {
            signupEvent.value = null
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("games_screen"),
    ) {
        // The overlay states are read once here so every branch below checks the same values
        // within one recomposition.
        val live = selectedLive.value
        val opened = selectedEvent.value
        val editEvent = announcementEditEvent.value
        // The callback is bound again on every recomposition, so the roster controller always
        // writes into the current state holders.
        rosterController?.updateCallback { next ->
            loaded.value = loaded.value?.map { event -> if (event.id == next.id) next else event }
                ?: listOf(next)
            if (selectedEvent.value?.id == next.id) {
                selectedEvent.value = next
            }
        }
        // The roster is prepared again whenever the opened event changes or a different user signs
        // in.
        LaunchedEffect(opened, session?.userId) {
            if (opened != null) {
                rosterController?.prepare(opened, session)
            }
        }
        when {
            // Branch order sets priority: live feed, closed games (session required), editor,
            // details, list, and the calendar last.
            live != null -> {
                AndroidGamesLiveFeed(live, liveFeedEvents) {
                    selectedLive.value = null
                }
            }
            closedOpen.value && session != null -> {
                AndroidGamesClosed(session) {
                    closedOpen.value = false
                }
            }
            // The editor opens only when its snapshot still matches the requested event: same id,
            // club id matching without regard to case, and the user allowed to manage it by the
            // snapshot's status and creator. Otherwise control falls through to the details
            // branch.
            editEvent != null && session != null && announcementRepository != null &&
                canOfferEventAnnouncementEdit(editEvent, session) &&
                announcementEditSnapshot.value?.event?.let { editable ->
                    editable.id == editEvent.id &&
                        editable.clubId.equals(editEvent.clubId, ignoreCase = true) &&
                        canManageClubEvent(
                            ManagedClubEvent(
                                editable.id,
                                editable.clubId,
                                editable.status,
                                editable.createdByAppUserId,
                            ),
                            session.userId,
                            session.clubRoles,
                        )
                } == true -> {
                AndroidEventAnnouncementEditRoute(
                    editEvent,
                    session,
                    announcementRepository,
                    announcementEditSnapshot.value,
                    onClose = {
                        announcementEditEvent.value = null
                        announcementEditSnapshot.value = null
                    },
                    onSaved = { saved ->
                        loaded.value = loaded.value?.map { event -> if (event.id == saved.id) saved else event }
                        if (selectedEvent.value?.id == saved.id) {
                            selectedEvent.value = saved
                        }
                        announcementEditEvent.value = null
                        announcementEditSnapshot.value = null
                    },
                )
            }
            opened != null -> {
                // Returning null instead of an empty Column lets the details screen leave out the
                // management section completely when the user has no cancel role and cannot edit
                // the announcement.
                val managementContent: (@Composable () -> Unit)? =
                    if (!cancellation.hasManagementRole && !canOfferEventAnnouncementEdit(opened, session)) {
                        null
                    } else {
                        {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                AndroidEventCancellationControls(cancellation, opened, session)
                                if (canOfferEventAnnouncementEdit(opened, session) &&
                                    announcementRepository != null && session != null
                                ) {
                                    // The snapshot is stored before the event, so the editor
                                    // branch condition finds a matching snapshot on the next
                                    // recomposition.
                                    AndroidEventAnnouncementEditEntry(opened, session, announcementRepository) { snapshot ->
                                        announcementEditSnapshot.value = snapshot
                                        announcementEditEvent.value = opened
                                    }
                                }
                            }
                        }
                    }
                AndroidGamesOpenedDetails(
                    opened,
                    session,
                    nickname,
                    busyEventId == opened.id,
                    error.value,
                    setNickname,
                    { selectedEvent.value = null },
                    onShare,
                    { openEventLive(opened, cache, scope, lives, selectedLive, selectedEvent, signupEvent) },
                    {
                        // One action button switches on registration: a registered viewer gets the
                        // cancel dialog, anyone else gets the signup flow.
                        if (viewerIsRegistered(opened, session, nickname)) {
                            cancelEvent.value = opened
                        } else {
                            openSignup(registration, signupEvent, opened)
                        }
                    },
                    detailFetch,
                    events != null,
                    { link -> openSocialLink(socialLinks, this, context, error, link) },
                    availabilityTime.value,
                    managementContent,
                    rosterController,
                    personalSocialOwner,
                    { next ->
                        if (next.id !in cancellation.cancelledIds) {
                            loaded.value = loaded.value?.map { event -> if (event.id == next.id) next else event }
                                ?: listOf(next)
                            selectedEvent.value = next
                        }
                    },
                )
            }
            !calendarOpen.value -> {
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = { refreshKey.intValue = refreshKey.intValue + 1 },
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("games_refresh"),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 20.dp,
                            top = 24.dp,
                            end = 20.dp,
                            bottom = 24.dp + androidTabBarClearance(),
                        ),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        item { GamesScreenHeader() }
                        // The history section appears only after at least one cancellation receipt
                        // exists.
                        if (cancellation.receipts.isNotEmpty()) {
                            item { AndroidEventCancellationHistorySection(cancellation) }
                        }
                        item { GamesLiveItem(cache, lives, liveError, selectedLive) }
                        item {
                            GamesUpcomingItem(
                                session,
                                busyEventId,
                                nickname,
                                registration,
                                initialCity,
                                city,
                                calendarOpen,
                                loaded,
                                availabilityTime,
                                error,
                                selectedEvent,
                                cancelEvent,
                                signupEvent,
                                closedOpen,
                            )
                        }
                    }
                }
            }
            else -> {
                // Month state is kept per city filter.
                holder.SaveableStateProvider("month:" + city.value) {
                    // Because the holder keys state by "month:" plus the city, switching back to a
                    // city shows the month that was last viewed there.
                    GamesCalendarContent(
                        session,
                        busyEventId,
                        nickname,
                        calendarOpen,
                        registration,
                        loaded,
                        availabilityTime,
                        city,
                        error,
                        selectedEvent,
                        cancelEvent,
                        signupEvent,
                    )
                }
            }
        }
        // The signup sheet and the cancel dialog sit outside the `when`, so they draw over
        // whichever main view is active. Back is disabled while either is shown.
        signupEvent.value?.let { event ->
            AndroidGamesRegistrationSheet(
                event,
                nickname,
                registration.state(event.id).busy,
                registration.message(event.id),
                registration.state(event.id).joined,
                setNickname,
                { name, comment ->
                    submitSignup(
                        event,
                        scope,
                        registration,
                        session,
                        onToggleRegistration,
                        loaded,
                        selectedEvent,
                        error,
                        context,
                        name,
                        comment,
                    )
                },
                { signupEvent.value = null },
                availabilityTime.value,
                registration.state(event.id).phase == RegistrationPhase.UNCONFIRMED,
                bookingPresentation,
            )
        }
        cancelEvent.value?.let { event ->
            val appOnlyCancel = registrationAppOnlyCancel(event, session?.userId)
            AndroidGamesCancelDialog(
                event,
                nickname,
                appOnlyCancel,
                { cancelEvent.value = null },
                {
                    // Confirming hands the event and the same state holders to
                    // confirmCancelRegistration, so the list, the open details and the error
                    // message are updated from one place.
                    confirmCancelRegistration(
                        event,
                        cancelEvent,
                        nickname,
                        scope,
                        registration,
                        session,
                        onToggleRegistration,
                        loaded,
                        selectedEvent,
                        error,
                        context,
                    )
                },
            )
        }
    }
}

/**
 * Runs the registration change in a coroutine. If controller.run returns null, the coroutine ends
 * and no state changes.
 */
private fun submit(
    scope: kotlinx.coroutines.CoroutineScope,
    controller: AndroidEventRegistrationController,
    session: AndroidSession?,
    onToggleRegistration: ((String, Boolean, String?) -> Unit)?,
    loaded: MutableState<List<AndroidUpcomingEvent>?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    error: MutableState<String?>,
    context: Context,
    event: AndroidUpcomingEvent,
    joining: Boolean,
    nick: String,
    arrival: String?
) {
    scope.launch {
        val result = controller.run(event, joining, nick, arrival, session, fixtureMutation = onToggleRegistration) ?: return@launch
        // Replaces the entry that has the same id and keeps the order. For example, [A, B] with an
        // updated B becomes [A, B']. If no list is loaded yet, the list becomes just the result
        // event.
        loaded.value = loaded.value?.map { if (it.id == result.event.id) result.event else it } ?: listOf(result.event)
        // The selection may point to another event by the time the result arrives, so it is
        // replaced only on an id match.
        if (selectedEvent.value?.id == result.event.id) {
            selectedEvent.value = result.event
        }
        // Only a leave (joining false) puts the controller's message for this event into the error
        // state. A join leaves the error state unchanged.
        if (!joining) {
            error.value = controller.message(event.id)
        }
        if (joining && result.succeeded) AndroidPositiveMoments.record()
        // The booking handoff opens after the lists are updated, and only when the result carries
        // one.
        result.bookingHandoff?.let { handoff ->
            openElevenBooking(context, handoff.bookingUrl)
        }
    }
}

private fun submitSignup(
    event: AndroidUpcomingEvent,
    scope: kotlinx.coroutines.CoroutineScope,
    controller: AndroidEventRegistrationController,
    session: AndroidSession?,
    onToggleRegistration: ((String, Boolean, String?) -> Unit)?,
    loaded: MutableState<List<AndroidUpcomingEvent>?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    error: MutableState<String?>,
    context: Context,
    nick: String,
    arrival: String?
) = submit(scope, controller, session, onToggleRegistration, loaded, selectedEvent, error, context, event, true, nick, arrival)

/** Closes the dialog, then leaves with the nickname used at registration, or the current one if that is blank. */
private fun confirmCancelRegistration(
    event: AndroidUpcomingEvent,
    cancelEvent: MutableState<AndroidUpcomingEvent?>,
    nickname: String,
    scope: kotlinx.coroutines.CoroutineScope,
    controller: AndroidEventRegistrationController,
    session: AndroidSession?,
    onToggleRegistration: ((String, Boolean, String?) -> Unit)?,
    loaded: MutableState<List<AndroidUpcomingEvent>?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    error: MutableState<String?>,
    context: Context
) {
    cancelEvent.value = null
    submit(scope, controller, session, onToggleRegistration, loaded, selectedEvent, error, context, event, false, event.viewerRegistrationNickname.ifBlank { nickname }, null)
}

private fun openSignup(
    controller: AndroidEventRegistrationController,
    editEvent: MutableState<AndroidUpcomingEvent?>,
    event: AndroidUpcomingEvent
) {
    // Clears the controller's stored state for this event before the editor opens on it.
    controller.clear(event.id)
    editEvent.value = event
}

/**
 * Looks for the game in three places, in order: the loaded live games matched by liveGameId, then
 * cachedLiveOpen, then event.asLiveGame(). If all three give null, no state changes.
 */
private fun openEventLive(
    event: AndroidUpcomingEvent,
    offlineCache: AndroidOfflineCache,
    scope: kotlinx.coroutines.CoroutineScope,
    liveGames: MutableState<List<AndroidLiveGame>?>,
    liveGame: MutableState<AndroidLiveGame?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    editEvent: MutableState<AndroidUpcomingEvent?>
) {
    val loadedLiveGame = liveGames.value?.firstOrNull { it.id == event.liveGameId }
    val game = cachedLiveOpen(loadedLiveGame, event.liveGameId, offlineCache) ?: event.asLiveGame()
    if (game != null) {
        liveGame.value = game
        // Clears the selected and edited events so that only the live game is shown.
        selectedEvent.value = null
        editEvent.value = null
        rememberLiveGame(offlineCache, game)
        // The game was not among the loaded live games, so fetch it.
        if (loadedLiveGame == null) {
            scope.launch {
                SelectedLiveRefresher(game, offlineCache, liveGame)(this)
            }
        }
    }
}

/**
 * Lets the controller resolve the provider. The first callback opens the returned URL with
 * ACTION_VIEW. The second callback reports a failure to open the account confirmation.
 */
private fun openSocialLink(
    controller: AndroidSocialLinkController,
    scope: BoxScope,
    context: Context,
    error: MutableState<String?>,
    provider: String
) {
    controller.open(
        provider,
        { url ->
            val opened = runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            // A failure from startActivity inside runCatching, such as no app being able to handle
            // the URL, becomes an error message and is not thrown.
            if (opened.isFailure) error.value = "Не удалось открыть приложение"
        },
        { error.value = "Не удалось открыть подтверждение аккаунта" }
    )
}

@Composable
private fun GamesScreenHeader() {
    Text(text = "Игры", style = MaterialTheme.typography.headlineMedium)
}

/** Tapping a live game opens it and remembers it in the offline cache. */
@Composable
private fun GamesLiveItem(
    cache: AndroidOfflineCache,
    lives: MutableState<List<AndroidLiveGame>?>,
    liveError: MutableState<String?>,
    selectedLive: MutableState<AndroidLiveGame?>,
) {
    AndroidGamesLiveSection(lives.value, liveError.value) { game ->
        selectedLive.value = game
        rememberLiveGame(cache, game)
    }
}

/**
 * The upcoming list. Its calendar button stores the filtered city and opens the month calendar;
 * its closed-table button opens the closed-table request.
 */
@Composable
private fun GamesUpcomingItem(
    session: AndroidSession?,
    busyEventId: String?,
    nickname: String,
    registration: AndroidEventRegistrationController,
    initialCity: String?,
    city: MutableState<String>,
    calendarOpen: MutableState<Boolean>,
    loaded: MutableState<List<AndroidUpcomingEvent>?>,
    availabilityTime: State<Instant>,
    error: MutableState<String?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    cancelEvent: MutableState<AndroidUpcomingEvent?>,
    signupEvent: MutableState<AndroidUpcomingEvent?>,
    closedOpen: MutableState<Boolean>,
) {
    AndroidGamesCalendar(
        loaded.value?.upcomingAt(availabilityTime.value),
        error.value,
        session,
        busyEventId,
        nickname,
        { event -> selectedEvent.value = event },
        { event, registered ->
            toggleGamesEvent(event, registered, availabilityTime.value, registration, selectedEvent, cancelEvent, signupEvent)
        },
        { closedOpen.value = true },
        initialCity,
        { shownCity ->
            city.value = shownCity
            calendarOpen.value = true
        },
    )
}

/** The month calendar over the upcoming events of the city the list was filtered to. */
@Composable
private fun GamesCalendarContent(
    session: AndroidSession?,
    busyEventId: String?,
    nickname: String,
    calendarOpen: MutableState<Boolean>,
    registration: AndroidEventRegistrationController,
    loaded: MutableState<List<AndroidUpcomingEvent>?>,
    availabilityTime: State<Instant>,
    city: MutableState<String>,
    error: MutableState<String?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    cancelEvent: MutableState<AndroidUpcomingEvent?>,
    signupEvent: MutableState<AndroidUpcomingEvent?>,
) {
    AndroidMonthCalendarScreen(
        loaded.value?.upcomingAt(availabilityTime.value)?.inCity(city.value),
        session,
        busyEventId,
        nickname,
        error.value,
        { calendarOpen.value = false },
        { event -> selectedEvent.value = event },
        { event, registered ->
            toggleGamesEvent(event, registered, availabilityTime.value, registration, selectedEvent, cancelEvent, signupEvent)
        },
    )
}

/** A registered viewer gets the cancel dialog, an open event the signup sheet, anything else its details. */
private fun toggleGamesEvent(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    now: Instant,
    registration: AndroidEventRegistrationController,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    cancelEvent: MutableState<AndroidUpcomingEvent?>,
    signupEvent: MutableState<AndroidUpcomingEvent?>,
) {
    if (registered) {
        cancelEvent.value = event
    } else if (event.acceptsRegistration(now)) {
        openSignup(registration, signupEvent, event)
    } else {
        selectedEvent.value = event
    }
}
