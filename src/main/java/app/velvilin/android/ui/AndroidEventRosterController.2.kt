/*
 * Decides whether a session may edit an event's roster, merges player suggestions for the roster
 * picker, and turns roster-add failures into Russian messages for the user. The three helpers are
 * independent and share no state.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.android.network.isCanonicalPlayerUuid
import app.velvilin.android.session.AndroidSession

internal fun canManageEventRoster(
    event: AndroidUpcomingEvent,
    session: AndroidSession?,
): Boolean {
    // Only scheduled or draft events with a non-blank club id qualify, and a null session is
    // rejected before any role is checked.
    if (session == null || event.status !in setOf("scheduled", "draft") ||
        event.clubId.isBlank()
    ) {
        return false
    }
    // Club ids are compared case-insensitively, and one matching role that grants judge mode is
    // enough.
    return session.clubRoles.any {
        it.clubId.equals(event.clubId, ignoreCase = true) && it.grantsJudgeMode
    }
}

internal fun mergeRosterSuggestions(
    current: List<AndroidJudgePlayerSuggestion>,
    local: List<AndroidJudgePlayerSuggestion>,
    excludedIds: Set<String>,
): List<AndroidJudgePlayerSuggestion> = (current + local)
    .mapNotNull { suggestion ->
        val id = suggestion.id.lowercase()
        // The id is lowercased only for the excludedIds lookup, so excluded ids must already be
        // lowercase to match. Suggestions whose id is not a canonical player UUID are dropped.
        suggestion.takeIf { suggestion.id.isCanonicalPlayerUuid() && id !in excludedIds }
    }
    .distinctBy { it.id.lowercase() }
    .take(24)

internal fun rosterAddErrorMessage(error: Throwable): String =
    when {
        // Known error codes are checked before the bare 404 case. A 404 without one of these codes
        // gets the server message, and any other error gets the generic retry text.
        error is VelviLinHttpError && error.errorCode == "player_already_in_roster" ->
            "Этот игрок уже записан на вечер."
        error is VelviLinHttpError && error.errorCode == "nickname_already_in_roster" ->
            "Этот ник уже есть в составе вечера."
        error is VelviLinHttpError && error.errorCode == "player_not_found" ->
            "Выбранный профиль больше недоступен. Обновите поиск и выберите игрока снова."
        error is VelviLinHttpError && error.errorCode == "event_not_found" ->
            "Событие больше недоступно. Обновите список игр и попробуйте снова."
        error is VelviLinHttpError && error.statusCode == 404 ->
            "Функция или событие недоступны на сервере."
        else ->
            "Не удалось добавить участника. Проверьте состав и повторите попытку."
    }
