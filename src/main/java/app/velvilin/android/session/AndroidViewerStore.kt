/*
 * Stores one viewer's guess per game as JSON in private preferences keyed by gameId. Saving writes
 * seats, note and a seat-to-role map; loading rebuilds the guess and drops anything out of range.
 * A missing entry yields an empty guess.
 */
package app.velvilin.android.session

import android.content.Context
import app.velvilin.android.network.AndroidViewerGuess
import app.velvilin.android.network.AndroidViewerRole
import org.json.JSONArray
import org.json.JSONObject

private const val PREFS = "velvilin.viewer"

fun loadViewerGuess(context: Context, gameId: String): AndroidViewerGuess {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(gameId, null)
        ?: return AndroidViewerGuess()
    val value = JSONObject(raw)
    val seatValues = value.optJSONArray("seats") ?: JSONArray()
    val roleValues = value.optJSONObject("roles") ?: JSONObject()
    // Entries that are not numbers read as 0 through optInt and fall outside 1..10, so they are
    // dropped; for example [3,"x",12] loads as {3}.
    return AndroidViewerGuess(
        seats = (0 until seatValues.length())
            .map { seatValues.optInt(it) }
            .filter { it in 1..10 }
            .toSet(),
        note = value.optString("note"),
        roles = roleValues.keys().asSequence().mapNotNull { key ->
            val seat = key.toIntOrNull() ?: return@mapNotNull null
            // Unknown role names make valueOf throw, which becomes null, so that entry is skipped,
            // as are keys that are not integers or not in 1..10.
            val role = runCatching { AndroidViewerRole.valueOf(roleValues.optString(key)) }.getOrNull()
            if (seat in 1..10 && role != null) seat to role else null
        }.toMap(),
    )
}

fun saveViewerGuess(context: Context, gameId: String, guess: AndroidViewerGuess) {
    // Seats are written in sorted order, and role keys are seat numbers as strings to match what
    // loading parses.
    val seats = JSONArray().also { values -> guess.seats.sorted().forEach(values::put) }
    val roles = JSONObject().also { values ->
        guess.roles.forEach { (seat, role) -> values.put(seat.toString(), role.name) }
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(
            gameId,
            JSONObject().put("seats", seats).put("note", guess.note).put("roles", roles).toString(),
        )
        .apply()
}
