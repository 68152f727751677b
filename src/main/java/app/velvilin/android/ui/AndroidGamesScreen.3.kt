/*
 * Connects the games screen's calendar and live-game widgets to state holders owned by the caller.
 * Callbacks only write to those `MutableState` objects or pass on to the registration controller,
 * so the caller recomposes when they change. The month calendar and the inline calendar route
 * event taps the same way. The two private registration helpers differ only in whether the
 * submission is idempotent and where the nickname and authorization QR come from.
 */
package app.velvilin.android.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.acceptsRegistration
import app.velvilin.android.network.upcomingAt
import app.velvilin.android.session.AndroidEventRegistrationController
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.android.session.AndroidSession
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * Events are narrowed by `upcomingAt(now)` and then `inCity(city)`. The safe calls keep a
 * not-yet-loaded (null) list as null instead of turning it into an empty one. Closing writes
 * `false` to `calendarOpen`, which is the same flag `calendarSection` sets to `true` when the city
 * changes.
 */
@Composable
internal fun monthCalendarSection(
    session: AndroidSession,
    title: String,
    subtitle: String,
    calendarOpen: MutableState<Boolean>,
    controller: AndroidEventRegistrationController,
    events: MutableState<List<AndroidUpcomingEvent>?>,
    now: State<Instant>,
    city: MutableState<String>,
    calendarFilter: MutableState<String>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    signupEvent: MutableState<AndroidUpcomingEvent?>,
    pendingSignup: MutableState<AndroidUpcomingEvent?>,
) {
    AndroidMonthCalendarScreen(
        events = events.value?.upcomingAt(now.value)?.inCity(city.value),
        filter = calendarFilter.value,
        session = session,
        title = title,
        subtitle = subtitle,
        onClose = { calendarOpen.value = false },
        onSelect = { selectedEvent.value = it },
        onEventAction = { event, registered ->
            // Registered events go to the signup prompt, open ones start signup, the rest show details.
            if (registered) {
                // The `registered` check comes first, so an event the viewer is already registered
                // for never reaches `acceptsRegistration`, even if it still accepts registrations.
                signupEvent.value = event
            } else if (event.acceptsRegistration()) {
                openSignup(controller, pendingSignup, event)
            } else {
                selectedEvent.value = event
            }
        },
        city = city.value,
    )
}

/**
 * Adds exactly one lazy-list item holding the live section. Tapping a game selects it and then
 * stores it through `rememberLiveGame` on the offline cache.
 */
internal fun LazyListScope.liveGamesSection(
    cache: AndroidOfflineCache,
    liveGames: MutableState<List<AndroidLiveGame>>,
    liveFilter: MutableState<String>,
    selectedLiveGame: MutableState<AndroidLiveGame?>,
) {
    item {
        AndroidGamesLiveSection(
            games = liveGames.value,
            filter = liveFilter.value,
            onGameClick = { game ->
                selectedLiveGame.value = game
                cache.rememberLiveGame(game)
            },
        )
    }
}

/**
 * Unlike the month view, this inline calendar gets events filtered only by `upcomingAt(now)`, not
 * by city. The current city arrives twice: once as a plain string for display and once as
 * `cityState` for writing.
 */
internal fun LazyListScope.calendarSection(
    session: AndroidSession,
    title: String,
    subtitle: String,
    controller: AndroidEventRegistrationController,
    city: String,
    cityState: MutableState<String>,
    calendarOpen: MutableState<Boolean>,
    events: MutableState<List<AndroidUpcomingEvent>?>,
    now: State<Instant>,
    calendarFilter: MutableState<String>,
    selectedEvent: MutableState<AndroidUpcomingEvent?>,
    signupEvent: MutableState<AndroidUpcomingEvent?>,
    pendingSignup: MutableState<AndroidUpcomingEvent?>,
    cityDialogOpen: MutableState<Boolean>,
) {
    item {
        AndroidGamesCalendar(
            events = events.value?.upcomingAt(now.value),
            filter = calendarFilter.value,
            session = session,
            title = title,
            subtitle = subtitle,
            onSelect = { selectedEvent.value = it },
            onEventAction = { event, registered ->
                if (registered) {
                    signupEvent.value = event
                } else if (event.acceptsRegistration()) {
                    openSignup(controller, pendingSignup, event)
                } else {
                    selectedEvent.value = event
                }
            },
            onOpenCityDialog = { cityDialogOpen.value = true },
            city = city,
            onCityChange = {
                cityState.value = it
                calendarOpen.value = true
            },
        )
    }
}

/**
 * Submits with `idempotent = true` and passes the caller's nickname and `authorizationQr` through
 * unchanged, in contrast to `registerWithViewerNickname`.
 */
private fun AndroidEventRegistrationController.registerWithNickname(
    event: AndroidUpcomingEvent,
    scope: CoroutineScope,
    session: AndroidSession,
    onRegister: suspend (String, String?) -> Boolean,
    registering: MutableState<AndroidUpcomingEvent?>,
    registrationErrors: MutableState<MutableMap<ULong, String>>,
    copiedPermanentEvents: MutableState<MutableSet<ULong>>,
    context: Context,
    registrationNickname: String,
    authorizationQr: String?,
) {
    scope.submit(
        controller = this,
        session = session,
        onRegister = onRegister,
        registering = registering,
        registrationErrors = registrationErrors,
        copiedPermanentEvents = copiedPermanentEvents,
        context = context,
        event = event,
        idempotent = true,
        registrationNickname = registrationNickname,
        authorizationQr = authorizationQr,
    )
}

/**
 * Clears the `registering` marker before asking the controller to clear the event's id, so the UI
 * no longer treats the event as in progress.
 */
private fun AndroidEventRegistrationController.clearRegistration(
    event: AndroidUpcomingEvent,
    registering: MutableState<AndroidUpcomingEvent?>,
) {
    registering.value = null
    clear(event.id)
}

/**
 * Submits with `idempotent = false` and no authorization QR. The nickname is the event's viewer
 * nickname unless it is blank. For example, a value of "  " falls back to `defaultNickname`.
 */
private fun AndroidEventRegistrationController.registerWithViewerNickname(
    event: AndroidUpcomingEvent,
    dialog: MutableState<AndroidUpcomingEvent?>,
    defaultNickname: String,
    scope: CoroutineScope,
    session: AndroidSession,
    onRegister: suspend (String, String?) -> Boolean,
    registering: MutableState<AndroidUpcomingEvent?>,
    registrationErrors: MutableState<MutableMap<ULong, String>>,
    copiedPermanentEvents: MutableState<MutableSet<ULong>>,
    context: Context,
) {
    // Dismisses the dialog before handing off to `submit`, so it is closed regardless of how the
    // submission turns out.
    dialog.value = null
    scope.submit(
        controller = this,
        session = session,
        onRegister = onRegister,
        registering = registering,
        registrationErrors = registrationErrors,
        copiedPermanentEvents = copiedPermanentEvents,
        context = context,
        event = event,
        idempotent = false,
        registrationNickname = event.viewerRegistrationNickname.ifBlank { defaultNickname },
        authorizationQr = null,
    )
}
