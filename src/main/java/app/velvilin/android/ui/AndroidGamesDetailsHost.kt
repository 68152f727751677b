/*
 * Shows one event's details with pull-to-refresh and a full-screen public player card over them.
 * AndroidGamesOpenedDetails works out registration, the cancel flag and the fetch function from
 * the session, then passes everything to AndroidGamesDetailsHost. The host keeps a local copy of
 * the event. Each successful refresh replaces that copy and reports it through onUpdated. Loads
 * start once per event id, are skipped while busy, and are cancelled when an action turns busy or
 * the composition leaves.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.canCancelRegistration
import app.velvilin.android.session.AndroidGamesDetailsRefresh
import app.velvilin.android.session.AndroidPersonalSocialOwner
import app.velvilin.android.session.AndroidSession
import java.time.Instant

/**
 * Most inputs pass straight through to AndroidGamesEventDetails; only the refresh state, the shown
 * event and the selected player are owned here.
 */
@Composable
internal fun AndroidGamesDetailsHost(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    signedIn: Boolean,
    canCancelRegistration: Boolean,
    busy: Boolean,
    nickname: String,
    registerError: String?,
    onNickname: (String) -> Unit,
    onBack: () -> Unit,
    onShare: ((String) -> Unit)?,
    onOpenLive: (() -> Unit)?,
    onToggle: () -> Unit,
    fetch: ((String) -> Result<AndroidUpcomingEvent>)?,
    onLinkSocial: (String) -> Unit = {},
    now: Instant? = Instant.now(),
    eventManagement: (@Composable () -> Unit)? = null,
    rosterController: AndroidEventRosterController? = null,
    session: AndroidSession? = null,
    personalSocialOwner: AndroidPersonalSocialOwner? = null,
    onUpdated: (AndroidUpcomingEvent) -> Unit,
) {
    // Keyed on event.id, so switching to another event closes any open player card.
    var selected by remember(event.id) { mutableStateOf<PublicPlayerCardTarget?>(null) }
    // Also keyed on event.id, so a new event starts from its own data and not from the previous
    // event's refreshed copy.
    var shownEvent by remember(event.id) { mutableStateOf(event) }
    var refreshing by remember { mutableStateOf(false) }
    var refreshError by remember { mutableStateOf<String?>(null) }
    // A new helper is built only when fetch changes; the effects below key on it, so a new helper
    // cancels the old one and starts a fresh load.
    val refresh = remember(fetch) { AndroidGamesDetailsRefresh(fetch) }
    // Holds the latest onUpdated, so a load started earlier still reports to the callback from the
    // most recent recomposition.
    val currentOnUpdated = rememberUpdatedState(onUpdated)

    fun refresh() {
        // Ignored while an action is busy, whether triggered by the pull gesture or from the
        // details screen.
        if (busy) return
        // The loading flag, result and error are written back into this composable's state, and a
        // loaded event is also passed upward.
        refresh.load(
            eventId = event.id,
            onBusy = { refreshing = it },
            onSuccess = {
                shownEvent = it
                currentOnUpdated.value(it)
            },
            onError = { refreshError = it },
        )
    }

    // Runs on entry and whenever the event id or helper changes: resets the state, loads once, and
    // cancels the helper on dispose or before the next run.
    DisposableEffect(event.id, refresh) {
        shownEvent = event
        refreshing = false
        refreshError = null
        refresh()
        onDispose { refresh.cancel() }
    }
    LaunchedEffect(busy, refresh) {
        if (busy) {
            // Drop any in-flight read while an action is busy.
            refresh.cancel()
            // Cleared here so the indicator does not stay on after the load is cancelled.
            refreshing = false
        }
    }

    // Keyed on the whole event, so a changed copy from the caller with the same id still
    // overwrites the locally refreshed one.
    LaunchedEffect(event) {
        shownEvent = event
    }

    Box(Modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { refresh() },
            modifier = Modifier
                .fillMaxSize()
                .testTag("games_details_refresh")
                .semantics {
                    // Hides the details from accessibility services while the player card covers
                    // them, so screen readers reach only the card.
                    if (selected != null) {
                        invisibleToUser()
                    }
                },
        ) {
            // isRefreshing follows the same flag as the pull indicator, so the roster shows
            // the same loading state.
            AndroidGamesEventDetails(
                event = shownEvent,
                registered = registered,
                signedIn = signedIn,
                canCancelRegistration = canCancelRegistration,
                busy = busy,
                nickname = nickname,
                onNickname = onNickname,
                onBack = onBack,
                onShare = onShare,
                onOpenLive = onOpenLive,
                onRefresh = { refresh() },
                refreshError = refreshError,
                registerError = registerError,
                onLinkSocial = onLinkSocial,
                now = now ?: Instant.now(),
                eventManagement = eventManagement,
                rosterController = rosterController,
                isRefreshing = refreshing,
                onOpenPlayer = { playerId, label, photoUrl ->
                    selected = PublicPlayerCardTarget(playerId, label, photoUrl)
                },
                onToggle = onToggle,
            )
        }
        // Copied to a local val so the null check smart-casts inside the block.
        val target = selected
        if (target != null) {
            // Drawn after the refresh box inside the Box, so it sits on top and its background
            // hides the details.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = velviLinBackground,
            ) {
                // Back clears the selection, which removes the card and makes the details
                // accessible again.
                AndroidPublicPlayerCardScreen(
                    playerId = target.playerId,
                    fallbackNickname = target.nickname,
                    avatarUrl = target.avatarUrl,
                    onBack = { selected = null },
                    session = session,
                    personalSocialOwner = personalSocialOwner,
                )
            }
        }
    }
}

/**
 * With no session the viewer counts as signed out.
 */
@Composable
internal fun AndroidGamesOpenedDetails(
    event: AndroidUpcomingEvent,
    session: AndroidSession?,
    nickname: String,
    busy: Boolean,
    error: String?,
    onNickname: (String) -> Unit,
    onBack: () -> Unit,
    onShare: ((String) -> Unit)?,
    onOpenLive: () -> Unit,
    onToggle: () -> Unit,
    detailFetch: ((String) -> Result<AndroidUpcomingEvent>)?,
    eventsProvided: Boolean,
    onLinkSocial: (String) -> Unit,
    now: Instant? = Instant.now(),
    eventManagement: (@Composable () -> Unit)? = null,
    rosterController: AndroidEventRosterController? = null,
    personalSocialOwner: AndroidPersonalSocialOwner? = null,
    onUpdated: (AndroidUpcomingEvent) -> Unit,
) {
    val registered = viewerIsRegistered(event, session, nickname)
    // Remembered so the fetch keeps its identity across recompositions; a new instance would make
    // the host build a new helper and restart the load.
    val effectiveFetch = remember(detailFetch, eventsProvided, session?.token) {
        // An explicit detailFetch takes priority; otherwise the token-based fetch is used only
        // when events are not provided, and null is passed on otherwise.
        detailFetch ?: if (!eventsProvided) {
            AndroidGamesDetailsRefresh.exactFetch(session?.token.orEmpty())
        } else {
            null
        }
    }
    // canCancelRegistration is true when signed out; otherwise it is decided from the event and
    // the user id.
    AndroidGamesDetailsHost(
        event = event,
        registered = registered,
        signedIn = session != null,
        canCancelRegistration = session == null ||
            event.canCancelRegistration(session.userId),
        busy = busy,
        nickname = nickname,
        registerError = error,
        onNickname = onNickname,
        onBack = onBack,
        onShare = onShare,
        onOpenLive = onOpenLive,
        onToggle = onToggle,
        fetch = effectiveFetch,
        onLinkSocial = onLinkSocial,
        now = now,
        eventManagement = eventManagement,
        rosterController = rosterController,
        session = session,
        personalSocialOwner = personalSocialOwner,
        onUpdated = onUpdated,
    )
}
