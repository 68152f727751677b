/*
 * Translates Android event models and errors into the shared registration types, and reported
 * issues back into user-facing text. registrationRoster and registrationInput give the shared
 * booking rule a member list and a snapshot of viewer, event and current time.
 * registrationMutationFailure and registrationIssueMessage turn failed calls and reported issues
 * into a typed result and a Russian message.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationInput
import app.velvilin.client.events.RegistrationIssue
import app.velvilin.client.events.RegistrationMember
import app.velvilin.client.events.RegistrationMutationResult
import app.velvilin.client.events.RegistrationRoster
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/** Prefer the rich rows; degrade to legacy ID/guest fields. */
internal fun AndroidUpcomingEvent.registrationRoster(): List<RegistrationMember> =
    registrationMembers.ifEmpty {
        // The legacy fallback runs only when registrationMembers is empty: app users get key
        // "app:<id>" and an empty display name, guests get "guest:<name>" and a null ID.
        registeredUserIds.map { RegistrationMember("app:$it", it, "") } +
            going.map { RegistrationMember("guest:$it", null, it) }
    }

/**
 * Adapter to the shared booking rule. The start time is read in the event timezone, falling back
 * to Europe/Moscow; an unparseable start yields -1 start minutes.
 */
internal fun AndroidUpcomingEvent.registrationInput(
    currentUserId: String?,
    nickname: String,
    arrivalTime: String?,
    now: Instant,
): RegistrationInput {
    // scheduledAt is parsed as an ISO-8601 instant; a bad or unknown event timezone drops to the
    // fallback zone below.
    val startTime: ZonedDateTime? = runCatching {
        Instant.parse(scheduledAt).atZone(ZoneId.of(timezone))
    }.getOrElse {
        // If scheduledAt itself cannot be parsed, this second attempt fails too and startTime
        // becomes null.
        runCatching { Instant.parse(scheduledAt).atZone(ZoneId.of("Europe/Moscow")) }.getOrNull()
    }
    // Minutes after local midnight, e.g. 19:30 gives 19*60+30 = 1170; -1 marks an unknown start.
    val startMinutes = startTime?.let { (it.hour * 60) + it.minute } ?: -1
    // Signed-in viewers get account ID "user:<id>", everyone else "guest"; a null eveningEnd() is
    // passed as 0 epoch millis.
    return RegistrationInput(
        eventId = id,
        ownerKey = currentUserId?.let { "user:$it" } ?: "guest",
        nickname = nickname,
        arrivalTime = arrivalTime,
        status = status,
        enabled = registrationEnabled,
        nowMillis = now.toEpochMilli(),
        eveningEndMillis = eveningEnd()?.toEpochMilli() ?: 0L,
        startMinute = startMinutes,
        fullParticipation = RegistrationRoster.fullParticipation(
            currentUserId,
            viewerCancellationState,
        ),
    )
}

/** Map a failure to the shared typed outcome; only HTTP errors carry a status and error code. */
internal fun registrationMutationFailure(error: Throwable): RegistrationMutationResult =
    when (val http = error as? VelviLinHttpError) {
        // Non-HTTP throwables yield a bare failure; an HTTP error with no error code passes an
        // empty string.
        null -> RegistrationMutationResult(false)
        else -> RegistrationMutationResult(false, statusCode = http.statusCode, errorCode = http.errorCode.orEmpty())
    }

/** Issue → Russian message map. */
internal fun registrationIssueMessage(issue: RegistrationIssue, joining: Boolean = true): String =
    when (issue) {
        // The four named issues get the same text whether joining or cancelling; every other
        // issue, REJECTED included, gets the cancellation text when joining is false.
        RegistrationIssue.NICKNAME_REQUIRED -> "Ник обязателен для записи."
        RegistrationIssue.ARRIVAL_INVALID ->
            "Выберите время после начала в пределах этого вечера (до 06:00)."
        RegistrationIssue.CLOSED -> "Запись на эту игру закрыта."
        RegistrationIssue.UNKNOWN_OUTCOME ->
            "Не удалось подтвердить результат. Обнови состав перед повторной попыткой."
        else -> if (!joining) {
            "Не удалось отменить запись. Проверь соединение и попробуй ещё раз."
        } else if (issue == RegistrationIssue.REJECTED) {
            "Не удалось записаться. Обнови игру и попробуй ещё раз."
        } else {
            "Не удалось записаться. Проверь соединение и попробуй ещё раз."
        }
    }
