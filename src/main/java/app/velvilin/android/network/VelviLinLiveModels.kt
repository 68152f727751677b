/*
 * Turns a JSON body of live games into AndroidLiveGame objects with their players, and builds
 * display strings for them. parseLiveGames reads the "games" array and passes each game's
 * "players" array to parseLivePlayers, which orders players by seat. roleLabel, displayTitle and
 * statusTitle then map raw fields to Russian labels.
 */
package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * The role shows only when visible is true and the role is non-blank; unknown role codes are
 * returned unchanged.
 */
internal fun AndroidLivePlayer.roleLabel(visible: Boolean): String =
    if (visible && role.isNotBlank()) {
        when (role) {
            "don" -> "Дон"
            "mafia" -> "Мафия"
            "sheriff" -> "Шериф"
            "civilian" -> "Мирный"
            else -> role
        }
    } else {
        "Роль скрыта"
    }

/**
 * Trims the tournament and game labels, then drops blanks and duplicates; for example, "Cup" and
 * "Cup" give "Cup". If both are blank, it falls back to title.
 */
internal fun AndroidLiveGame.displayTitle(): String =
    listOf(tournamentName, gameLabel)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .joinToString(" • ")
        .ifBlank { title }

/**
 * Any other status, blank included, reads as in progress.
 */
internal fun AndroidLiveGame.statusTitle(): String =
    when (liveStatus) {
        "paused" -> "пауза"
        "scheduled" -> "запланирована"
        "finished" -> "завершена"
        else -> "сейчас идет"
    }

internal fun parseLiveGames(body: String): List<AndroidLiveGame> {
    val payload = JSONObject(body)
    // A missing "games" key yields an empty list, but a row that is not an object still makes
    // getJSONObject throw.
    val rows = payload.optJSONArray("games") ?: JSONArray()
    return (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        AndroidLiveGame(
            id = row.optString("id").ifBlank { "live-$index" },
            title = row.optString("title"),
            liveStatus = row.optString("liveStatus"),
            clubName = row.optString("clubName"),
            tournamentName = row.optString("tournamentName"),
            gameLabel = row.optString("gameLabel"),
            judgeName = row.optString("judgeName"),
            eventCount = row.optInt("eventCount"),
            rolesVisibleToViewers = row.optBoolean("rolesVisibleToViewers"),
            players = parseLivePlayers(row.optJSONArray("players")),
            tableStrength = parseTableStrength(row.optJSONObject("tableStrength")),
            winningTeam = row.optString("winningTeam"),
        )
    }
}

internal fun parseLivePlayers(rows: JSONArray?): List<AndroidLivePlayer> =
    if (rows == null) emptyList() else (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        AndroidLivePlayer(
            seatNumber = row.optInt("seatNumber", index + 1),
            name = row.optString("name"),
            role = row.optString("role"),
        )
    }.sortedBy { it.seatNumber }
