/*
 * Keeps the chosen city and nickname in one private SharedPreferences file. The two city readers
 * differ: one returns null when nothing usable is stored, the other substitutes a fixed fallback.
 * Writes use apply(), so they are saved asynchronously.
 */
package app.velvilin.android.session

import android.content.Context

private const val PREFS = "velvilin.games"

private const val CITY = "city"

private const val NICK = "nickname"

fun loadSavedCityOrNull(context: Context): String? {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (!sp.contains(CITY)) {
        return null
    }
    // A blank stored city also reads as null, so saving "" reads back as if unset.
    return sp.getString(CITY, null)?.takeIf { it.isNotBlank() }
}

fun loadSavedCity(context: Context): String {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val fallback = "\u0412\u0441\u0435 \u0433\u043e\u0440\u043e\u0434\u0430"
    // A missing key gives the fallback directly, and a blank stored value is replaced by the same
    // fallback.
    return sp.getString(CITY, fallback)?.takeIf { it.isNotBlank() } ?: fallback
}

fun saveSavedCity(context: Context, city: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(CITY, city)
        .apply()
}

/**
 * A missing nickname reads as an empty string, never null.
 */
fun loadSavedNickname(context: Context): String =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(NICK, "")
        .orEmpty()

fun saveSavedNickname(context: Context, nickname: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(NICK, nickname)
        .apply()
}
