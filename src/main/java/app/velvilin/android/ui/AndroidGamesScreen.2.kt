/*
 * Reads and writes the games screen's Compose state holders and carries out user actions on
 * upcoming events: registration changes, opening the signup editor, applying an edited event,
 * opening a live game, following a provider account link and storing an authorized announcement.
 * Every function receives the MutableState holders it touches, so all of them work on one set of
 * state that the caller owns. Changed events are merged into the loaded list by id. The selected
 * event is replaced only when its id still matches. Coroutine work runs in a scope that the caller
 * passes in.
 */
package app.velvilin.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.velvilin.android.network.AndroidEventAnnouncementEditSnapshot
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.asLiveGame
import app.velvilin.android.session.AndroidEventRegistrationController
import app.velvilin.android.session.AndroidGamesDetailsRefresh
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.android.session.AndroidSession
import kotlinx.coroutines.launch

// Accessors for the games screen state.
private fun readLoadedEvents(state: MutableState<List<AndroidUpcomingEvent>?>): List<AndroidUpcomingEvent>? = state.value

private fun readLiveGames(state: MutableState<List<AndroidLiveGame>?>): List<AndroidLiveGame>? = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun readNotice(state: MutableState<String?>): String? = state.value

internal fun readLiveGame(state: MutableState<AndroidLiveGame?>): AndroidLiveGame? = state.value

private fun readSelectedEvent(state: MutableState<AndroidUpcomingEvent?>): AndroidUpcomingEvent? = state.value

private fun readPendingEvent(state: MutableState<AndroidUpcomingEvent?>): AndroidUpcomingEvent? = state.value

private fun readAnnouncement(state: MutableState<AndroidEventAnnouncementEditSnapshot?>): AndroidEventAnnouncementEditSnapshot? = state.value

private fun readEditEvent(state: MutableState<AndroidUpcomingEvent?>): AndroidUpcomingEvent? = state.value

private fun readDetailEvent(state: MutableState<AndroidUpcomingEvent?>): AndroidUpcomingEvent? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearch(state: MutableState<String?>): String? = state.value

private fun readPage(state: MutableIntState): Int = state.intValue

private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Runs the registration change in a coroutine. If controller.run returns null, the coroutine ends
 * and no state changes.
 */
private fun submit(
    scope: kotlinx.coroutines.CoroutineScope,
    controller: AndroidEventRegistrationController,
    session: AndroidSession,
    onToggleRegistration: (String, Boolean, String) -> Unit,
    loaded: MutableState<List<AndroidUpcomingEvent>?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    error: MutableState<String?>,
    context: Context,
    event: AndroidUpcomingEvent,
    joining: Boolean,
    nick: String,
    arrival: String
) {
    scope.launch {
        val result = controller.run(event, joining, nick, arrival, session, onToggleRegistration = onToggleRegistration) ?: return@launch
        // Replaces the entry that has the same id and keeps the order. For example, [A, B] with an
        // updated B becomes [A, B']. If no list is loaded yet, the list becomes just the result
        // event.
        loaded.value = readLoadedEvents(loaded)?.map { if (it.id == result.event.id) result.event else it } ?: listOf(result.event)
        // The selection may point to another event by the time the result arrives, so it is
        // replaced only on an id match.
        if (readSelectedEvent(selectedEvent)?.id == result.event.id) {
            selectedEvent.value = result.event
        }
        // Only a leave (joining false) puts the controller's message for this event into the error
        // state. A join leaves the error state unchanged.
        if (!joining) {
            error.value = controller.message(event.id)
        }
        // The booking handoff opens after the lists are updated, and only when the result carries
        // one.
        result.bookingHandoff?.let { handoff ->
            openElevenBooking(context, handoff.bookingUrl)
        }
    }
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
 * Applies the edited event at once and drops any pending event and announcement. It then asks
 * detailRefresh for a fresh copy, using only the middle callback.
 */
private fun onEventUpdated(
    detailRefresh: AndroidGamesDetailsRefresh,
    loaded: MutableState<List<AndroidUpcomingEvent>?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    pendingEvent: MutableState<AndroidUpcomingEvent?>,
    eventAnnouncement: MutableState<AndroidEventAnnouncementEditSnapshot?>,
    updated: AndroidUpcomingEvent
) {
    loaded.value = readLoadedEvents(loaded)?.map { if (it.id == updated.id) updated else it } ?: listOf(updated)
    selectedEvent.value = updated
    pendingEvent.value = null
    eventAnnouncement.value = null
    detailRefresh.load(
        updated.id,
        {},
        { freshEvent ->
            loaded.value = readLoadedEvents(loaded)?.map { if (it.id == freshEvent.id) freshEvent else it } ?: listOf(freshEvent)
            // The same id check as in submit, because the selection can change while the refresh
            // is in progress.
            if (readSelectedEvent(selectedEvent)?.id == freshEvent.id) {
                selectedEvent.value = freshEvent
            }
        },
        {}
    )
}

/**
 * Looks for the game in three places, in order: the loaded live games matched by liveGameId, then
 * cachedLiveOpen, then event.asLiveGame(). If all three give null, no state changes.
 */
private fun openLiveGame(
    event: AndroidUpcomingEvent,
    offlineCache: AndroidOfflineCache,
    scope: kotlinx.coroutines.CoroutineScope,
    liveGames: MutableState<List<AndroidLiveGame>?>,
    liveGame: MutableState<AndroidLiveGame?>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    editEvent: MutableState<AndroidUpcomingEvent?>
) {
    val loadedLiveGame = readLiveGames(liveGames)?.firstOrNull { it.id == event.liveGameId }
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
                loadLiveGameDetails(game, offlineCache, liveGame)
            }
        }
    }
}

/**
 * Lets the controller resolve the provider. The first callback opens the returned URL with
 * ACTION_VIEW. The second callback reports a failure to open the account confirmation.
 */
private fun openProviderAccount(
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

/**
 * Sets the snapshot and its event together. onEventUpdated later clears both.
 */
private fun onAnnouncementAuthorized(
    event: AndroidUpcomingEvent,
    eventAnnouncement: MutableState<AndroidEventAnnouncementEditSnapshot?>,
    pendingEvent: MutableState<AndroidUpcomingEvent?>,
    snapshot: AndroidEventAnnouncementEditSnapshot
) {
    eventAnnouncement.value = snapshot
    pendingEvent.value = event
}
