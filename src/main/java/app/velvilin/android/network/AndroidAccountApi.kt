/*
 * Carries out two account actions for a signed-in user: deleting the account and saving a recovery
 * password. Each sends the given token through a VelviLinHttp. The two error functions turn a
 * failure into a Russian user message by matching codes in the exception message.
 */
package app.velvilin.android.network

import org.json.JSONObject

fun deleteAndroidAccount(token: String, http: VelviLinHttp = VelviLinHttp(tokenProvider = { token })) {
    http.delete("/v1/me")
}

/**
 * Failures are caught into the Result rather than thrown, so the caller can pass the exception to
 * androidRecoveryError.
 */
fun saveAndroidRecoveryPassword(token: String, password: String, http: VelviLinHttp = VelviLinHttp(tokenProvider = { token })): Result<Unit> = runCatching {
    http.putJson("/v1/me/recovery-credentials", JSONObject().put("password", password))
}

fun androidRecoveryError(error: Throwable): String = when {
    (error.message ?: "").contains("password_already_configured") -> "Пароль уже задан."
    (error.message ?: "").contains("recovery_not_required") -> "Для этого входа пароль не нужен."
    (error.message ?: "").contains("recovery_email_unavailable") -> "Нет email, чтобы сохранить пароль."
    // This check comes after the code matches, so a message that names a known code takes
    // precedence over the offline case.
    androidAuthOffline(error) -> "Нет сети. Проверь интернет и попробуй снова."
    else -> "Не удалось сохранить пароль."
}

fun androidDeleteError(error: Throwable): String = when {
    (error.message ?: "").contains("apple_token_revocation") -> "Не удалось отозвать вход Apple. Попробуй позже."
    androidAuthOffline(error) -> "Нет сети. Проверь интернет и попробуй снова."
    else -> "Не удалось удалить аккаунт."
}
