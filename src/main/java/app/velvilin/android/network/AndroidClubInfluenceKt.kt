/*
 * Turns JSON bodies from two influence endpoints into a club ranking and a player's per-club visit
 * list. Each fetch function encodes its inputs, makes one GET through VelviLinHttp, passes the
 * body to the matching parser and wraps any thrown exception in a Result. The parsers read fields
 * leniently: missing numbers become 0, missing arrays become empty lists, and rows with a blank
 * name are dropped after mapping.
 */
@file:JvmName("AndroidClubInfluenceKt")

package app.velvilin.android.network

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/** Разбирает рейтинг «Влияние»; строки без имени отбрасываются. */
fun parseClubInfluence(body: String): AndroidClubInfluence {
    val root = JSONObject(body)
    // An absent or non-array standings field yields an empty ranking rather than an exception.
    val rows = root.optJSONArray("standings") ?: JSONArray()
    return AndroidClubInfluence(
        windowDays = root.optInt("windowDays"),
        standings = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            AndroidInfluenceRow(
                name = row.optString("displayName"),
                points = row.optInt("points"),
                games = row.optInt("games"),
                nights = row.optInt("nights"),
                position = row.optInt("position"),
            )
        }.filter { it.name.isNotBlank() },
    )
}

/** Разбирает список клубов игрока; клубы без названия отбрасываются. */
fun parseMyClubInfluence(body: String): List<AndroidMyClubVisit> {
    val clubs = JSONObject(body).optJSONArray("clubs") ?: JSONArray()
    return (0 until clubs.length()).map { index ->
        val visit = clubs.getJSONObject(index)
        val club = visit.optJSONObject("club") ?: JSONObject()
        // The current block may be absent; position and points then fall back to 0 instead of
        // failing.
        val current = visit.optJSONObject("current")
        AndroidMyClubVisit(
            clubName = club.optString("name"),
            lifetimeGames = visit.optInt("lifetimeGames"),
            lifetimeNights = visit.optInt("lifetimeNights"),
            currentPosition = current?.optInt("position") ?: 0,
            currentPoints = current?.optInt("points") ?: 0,
        )
    }.filter { it.clubName.isNotBlank() }
}

// Ошибки сети и разбора возвращаются как Result.failure.
fun fetchClubInfluence(clubId: String, title: String): Result<AndroidClubInfluence> = runCatching {
    // Both values are form-encoded, so a title containing spaces reaches the query with plus
    // signs.
    val encodedClub = URLEncoder.encode(clubId, "UTF-8")
    val encodedTitle = URLEncoder.encode(title, "UTF-8")
    parseClubInfluence(VelviLinHttp().get("/v1/clubs/$encodedClub/influence?title=$encodedTitle"))
}

fun fetchMyClubInfluence(token: String): Result<List<AndroidMyClubVisit>> = runCatching {
    parseMyClubInfluence(VelviLinHttp { token }.get("/v1/me/club-influence"))
}
