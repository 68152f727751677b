/*
 * Decides whether a game registration may go ahead and maps failures to user-facing messages;
 * cancelling, with joining false, is never blocked locally and always gets the same failure text.
 */
package app.velvilin.android.network

import java.time.Instant

const val RegistrationClosedMessage = "Запись на эту игру закрыта."

fun registrationValidation(
    event: AndroidUpcomingEvent,
    joining: Boolean,
    nickname: String,
    now: Instant = Instant.now(),
): String? = when {
    // A closed game is checked before the nickname, so a blank nickname on a closed game shows the
    // closed message.
    !joining -> null
    !event.acceptsRegistration(now) -> RegistrationClosedMessage
    nickname.isBlank() -> "Ник обязателен для записи."
    else -> null
}

/**
 * allowed runs only when joining, so a cancel never calls it.
 */
fun guardedRegistrationRequest(
    joining: Boolean,
    allowed: () -> Boolean,
    request: () -> Result<String>,
): Result<String> {
    if (joining && !allowed()) {
        return Result.failure(RegistrationClosedError())
    }
    return request()
}

fun registrationFailureMessage(error: Throwable, joining: Boolean): String = when {
    !joining -> "Не удалось отменить запись. Проверь соединение и попробуй еще раз."
    // The local guard error and a server 409 with registration_closed both show the closed
    // message.
    error is RegistrationClosedError -> RegistrationClosedMessage
    error is VelviLinHttpError && error.statusCode == 409 &&
        error.errorCode == "registration_closed" -> RegistrationClosedMessage
    // A 409 with any other error code lands here and asks for a refresh.
    error is VelviLinHttpError && error.statusCode in 400..499 ->
        "Не удалось записаться. Обнови игру и попробуй ещё раз."
    else -> "Не удалось записаться. Проверь соединение и попробуй ещё раз."
}
