/*
 * Renders one event card in the games list, deriving a status label and a registration button
 * title from the event and the caller's flags. Tapping the card calls onOpen. The registration
 * button calls onToggle, but opens the event
 * instead when the user is registered and cannot cancel.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.acceptsRegistration

@Composable
fun AndroidGamesEventCard(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    canRegister: Boolean,
    canCancelRegistration: Boolean,
    busy: Boolean,
    onOpen: () -> Unit,
    cardTone: VelviLinCardTone = VelviLinCardTone.Raised,
    onToggle: () -> Unit,
) {
    // Order sets priority: cancelled beats live, and live beats the user's own registration, so a
    // registered user sees "LIVE" once a live game id is set.
    val status = when {
        event.status == "cancelled" -> "Вечер отменён"
        event.liveGameId.isNotBlank() -> "LIVE"
        registered -> "Ты записан"
        event.acceptsRegistration() -> "Запись открыта"
        else -> "Запись закрыта"
    }
    val hasLiveGame = event.liveGameId.isNotBlank()
    val cancelled = event.status == "cancelled"
    // busy is checked before registration state, so the progress title is shown while either
    // registering or cancelling.
    val action = when {
        cancelled -> "Подробнее"
        busy -> "Записываем…"
        registered && canCancelRegistration -> "Отменить запись"
        registered -> "Моя запись"
        event.acceptsRegistration() -> "Записаться"
        else -> "Подробнее"
    }
    VelviLinCard(
        modifier = Modifier.testTag(AndroidUiTags.gamesEvent(event.id)),
        onClick = onOpen,
        tone = cardTone,
    ) {
        AndroidEventHeader(event, status, hasLiveGame)
        AndroidGamesStreamButton(event.streamUrl)
        // The button appears only for events that are not cancelled, when the user may register
        // and the event is open or already holds their registration. It is disabled while busy.
        if (!cancelled && canRegister && (event.acceptsRegistration() || registered)) {
            val registrationEnabled = !busy
            VelviLinPrimaryButton(
                title = action,
                onClick = if (registered && !canCancelRegistration) onOpen else onToggle,
                modifier = Modifier.testTag("games.registration.action.${event.id}"),
                enabled = registrationEnabled,
            )
        }
    }
}
