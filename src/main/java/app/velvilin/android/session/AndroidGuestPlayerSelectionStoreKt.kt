/*
 * Stores the chosen guest player in the onboarding preferences file, beside the onboarding-done
 * flag, under separate keys.
 */
package app.velvilin.android.session

import android.content.Context

private const val PLAYER_ID = "guest_player_id"

private const val PLAYER_NICKNAME = "guest_player_nickname"

fun loadGuestPlayerSelection(context: Context): AndroidGuestPlayerSelection? {
    val preferences = context.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE)
    // A missing or blank id or nickname yields null, so a half-filled selection is never returned.
    val id = preferences.getString(PLAYER_ID, null)?.takeIf(String::isNotBlank) ?: return null
    val nickname = preferences.getString(PLAYER_NICKNAME, null)?.takeIf(String::isNotBlank) ?: return null
    return AndroidGuestPlayerSelection(id, nickname)
}

fun saveGuestPlayerSelection(context: Context, selection: AndroidGuestPlayerSelection) {
    // apply() writes to disk asynchronously, but later reads through the same preferences see the
    // new values at once.
    context.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(PLAYER_ID, selection.playerId)
        .putString(PLAYER_NICKNAME, selection.nickname)
        .apply()
}
