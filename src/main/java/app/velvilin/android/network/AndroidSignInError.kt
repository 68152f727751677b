/*
 * Maps a sign-in failure to a Russian message for the user by searching the error text.
 */
package app.velvilin.android.network

fun androidSignInError(error: Throwable): String = when {
    (error.message ?: "").contains("401") -> "Неверный email или пароль"
    (error.message ?: "").contains("409") -> "Этот email уже зарегистрирован"
    // Checked after the 401 and 409 text matches, which win when both apply.
    androidAuthOffline(error) -> "Нет сети. Проверь интернет и попробуй снова."
    else -> "Не удалось войти"
}
