/*
 * Renders the detail screen for one upcoming game evening as a navigation row, a scrolling list of
 * event sections and, when registration is possible, a registration bar pinned below the list.
 * Three flags are derived once at the top: whether a live game exists, whether registration was
 * reported closed, and whether the viewer can register. These flags decide which list items appear
 * and which container carries the bottom tab-bar clearance. Refresh, registration toggling,
 * sharing and player navigation are all passed up through the callbacks.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.acceptsRegistration
import java.time.Instant

@Composable
internal fun AndroidGamesEventDetails(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    signedIn: Boolean,
    canCancelRegistration: Boolean,
    busy: Boolean,
    nickname: String,
    onNickname: (String) -> Unit,
    onBack: () -> Unit,
    onShare: ((String) -> Unit)? = null,
    onOpenLive: (() -> Unit)? = null,
    onRefresh: () -> Unit = {},
    refreshError: String? = null,
    registerError: String? = null,
    onLinkSocial: (String) -> Unit = {},
    now: Instant = Instant.now(),
    eventManagement: (@Composable () -> Unit)? = null,
    rosterController: AndroidEventRosterController? = null,
    isRefreshing: Boolean = false,
    onOpenPlayer: (String?, String, String) -> Unit = { _, _, _ -> },
    onToggle: () -> Unit,
) {
    // A blank liveGameId means no live game; the flag drives both the header and the open-live
    // button.
    val hasLiveGame = event.liveGameId.isNotBlank()
    // A closed registration is reported through this exact error message.
    val registrationClosed = registerError == "Запись на эту игру закрыта."
    // All three conditions must hold. For example, an unregistered viewer on an event that
    // acceptsRegistration allows still gets false once registerError carries the closed message.
    // Because now defaults to Instant.now() when the caller passes nothing, the time check uses
    // the moment this composable runs.
    val canRegister = !registered && !registrationClosed && event.acceptsRegistration(now)
    // When the pinned bar is shown, the whole column lifts by the tab-bar clearance so the bar
    // sits above the tab bar. Otherwise the list's own padding takes over, so exactly one of the
    // two carries the clearance.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(bottom = if (canRegister) androidTabBarClearance() else 0.dp),
    ) {
        // Refresh is disabled while a refresh is in flight or another action is busy, which
        // prevents overlapping requests.
        VelviLinInlineNavigation(
            title = "Игровой вечер",
            trailing = {
                IconButton(
                    onClick = onRefresh,
                    modifier = Modifier.testTag("games_details_retry"),
                    enabled = !isRefreshing && !busy,
                ) {
                    Icon(imageVector = Icons.Default.Refresh, contentDescription = "Обновить участников", tint = velviLinBlue)
                }
            },
            leading = {
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("games_event_back"),
                ) { Text(text = "Готово", style = VelviLinReferenceType.systemSubheadline) }
            },
        )
        // weight(1f) gives the list whatever height is left between the navigation row and the
        // optional registration bar.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("games_event_details"),
            // Without the registration bar, the list itself has to clear the tab bar.
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 40.dp + if (canRegister) 0.dp else androidTabBarClearance(),
            ),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The poster item is added only when a poster URL is present, so the header may be the
            // first item.
            if (event.posterUrl.isNotBlank()) item { AndroidEventDetailsPoster(event) }
            item {
                // The nickname shown prefers the one stored on the event for the viewer's
                // registration and falls back to the locally entered nickname when that is blank.
                AndroidEventDetailsHeader(
                    event = event,
                    registered = registered,
                    hasLiveGame = hasLiveGame,
                    refreshError = refreshError,
                    onRefresh = onRefresh,
                    registeredNickname = event.viewerRegistrationNickname.ifBlank { nickname },
                    registrationClosed = registrationClosed,
                    now = now,
                )
            }
            if (event.status == "cancelled") {
                item {
                    Text(
                        text = "Вечер отменён. Запись закрыта.",
                        modifier = Modifier.testTag("games.event.cancelled"),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // The management slot appears only when the caller supplies one.
            eventManagement?.let { content -> item { content() } }
            // One card covers both states. While refreshing with an earlier error still set, it
            // shows the progress text, the error and the retry button together.
            if (isRefreshing || refreshError != null) {
                item {
                    VelviLinCard(tone = VelviLinCardTone.Ios, padding = 12.dp, cornerRadius = 18.dp) {
                        if (isRefreshing) {
                            Text("Обновляем участников…", style = VelviLinReferenceType.systemSubheadline)
                        }
                        refreshError?.let { message ->
                            Text(message, Modifier.testTag("games_details_error"), color = MaterialTheme.colorScheme.error, style = VelviLinReferenceType.systemSubheadline)
                        }
                        // Retry is offered only alongside an error; a refresh in progress alone
                        // shows just the progress text.
                        refreshError?.let { VelviLinCompactSecondaryButton("Повторить", onRefresh) }
                    }
                }
            }
            // Cancelled events get no share button.
            if (event.status != "cancelled") item { AndroidGamesShareButton(event, registered, onShare) }
            if (event.tableStrength != null) item { AndroidGamesSkill(event) }
            if (event.description.isNotBlank()) item { AndroidEventDescription(event.description) }
            // The roster item is always added, whatever the event status.
            item { AndroidGamesGoing(event.going, event.arrivalTimes, event, rosterController, onOpenPlayer) }
            event.highlights?.let { item { AndroidGamesHighlights(it) } }
            // The receipt uses the same nickname fallback as the header and appears only for a
            // registered viewer.
            if (registered) item { AndroidGamesReceipt(event, event.viewerRegistrationNickname.ifBlank { nickname }) }
            item { AndroidGamesOpenLiveButton(hasLiveGame, onOpenLive) }
            item { AndroidGamesStreamButton(event.streamUrl) }
            // Any registration error appears inline in the list, including the closed message that
            // also switches off canRegister.
            registerError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // Cancelled events get no register actions. Otherwise the actions receive the same
            // derived flags as the pinned bar.
            if (event.status != "cancelled") {
                item {
                    AndroidGamesRegisterActions(
                        event = event,
                        registered = registered,
                        signedIn = signedIn,
                        canCancelRegistration = canCancelRegistration,
                        busy = busy,
                        onLinkSocial = onLinkSocial,
                        now = now,
                        serverClosed = registrationClosed,
                        primaryActionInBar = canRegister,
                        onToggle = onToggle,
                    )
                }
            }
        }
        // The bar sits outside the LazyColumn, so it stays visible while the list scrolls.
        if (canRegister) {
            VelviLinCard(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("games.registration.bar"),
                tone = VelviLinCardTone.Ios,
                padding = 12.dp,
                cornerRadius = 24.dp,
            ) {
                // registered is fixed to false because this bar is shown only when the viewer is
                // not registered.
                AndroidGamesRegistrationButton(
                    registered = false,
                    busy = busy,
                    cancellationState = event.viewerCancellationState,
                    onToggle = onToggle,
                )
            }
        }
    }
}

/**
 * The event's title block with a status line for the viewer, then every meta label. The refresh
 * state has its own card in the list, so refreshError and onRefresh are not shown again here.
 */
@Composable
private fun AndroidEventDetailsHeader(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    hasLiveGame: Boolean,
    refreshError: String?,
    onRefresh: () -> Unit,
    registeredNickname: String,
    registrationClosed: Boolean,
    now: Instant,
) {
    // The same priority as the list card: cancelled, then live, then the viewer's registration.
    val status = when {
        event.status == "cancelled" -> "Вечер отменён"
        hasLiveGame -> "LIVE"
        registered -> "Ты записан как $registeredNickname"
        registrationClosed || !event.acceptsRegistration(now) -> "Запись закрыта"
        else -> "Запись открыта"
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        AndroidEventHeader(event, status, hasLiveGame)
        AndroidEventMetaPills(eventMetaLabels(event))
    }
}

@Composable
private fun AndroidEventDescription(description: String) {
    VelviLinCard(Modifier.testTag("games_event_description")) {
        Text("Описание", style = MaterialTheme.typography.titleMedium)
        Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
