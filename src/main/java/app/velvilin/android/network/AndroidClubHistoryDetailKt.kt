/*
 * Fetches one tournament from a club's history and turns its JSON into an
 * AndroidClubHistoryDetail. fetchClubHistoryDetail builds the request path and passes the response
 * body to parseClubHistoryDetail. The parser reads the tournament header, then maps the standings,
 * teams, winners and nominations arrays through small JSONObject helpers. Any exception from the
 * request or from parsing comes back as a failed Result rather than being thrown.
 */
@file:JvmName("AndroidClubHistoryDetailKt")

package app.velvilin.android.network

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

internal fun fetchClubHistoryDetail(
    clubId: String,
    id: String,
    http: VelviLinHttp = VelviLinHttp(),
): Result<AndroidClubHistoryDetail> = runCatching {
    // Both ids are form-encoded so that characters such as "/" stay inside one path segment; for
    // example, "a/b" becomes "a%2Fb" and "a b" becomes "a+b".
    val encodedClubId = URLEncoder.encode(clubId, "UTF-8")
    val encodedId = URLEncoder.encode(id, "UTF-8")
    parseClubHistoryDetail(http.get("/v1/clubs/$encodedClubId/history/tournaments/$encodedId"))
}

internal fun parseClubHistoryDetail(body: String): AndroidClubHistoryDetail {
    val root = JSONObject(body)
    // A missing tournament object or required field throws JSONException, which
    // fetchClubHistoryDetail reports as a failed Result.
    val tournament = root.getJSONObject("tournament")
    return AndroidClubHistoryDetail(
        id = tournament.getString("externalTournamentId"),
        title = tournament.getString("title"),
        status = tournament.getString("status"),
        startsOn = tournament.textOrEmpty("startsOn"),
        endsOn = tournament.textOrEmpty("endsOn"),
        standings = root.optJSONArray("standings").rows().map { row ->
            AndroidHistoryStanding(
                id = row.getString("externalPlayerId"),
                name = row.getString("name"),
                rank = row.getInt("rank"),
                games = if (row.isNull("gamesPlayed")) null else row.optInt("gamesPlayed"),
                points = row.numberOrNull("totalPoints"),
                rating = row.numberOrNull("ratingPoints"),
                weighted = row.numberOrNull("weightedPoints"),
                additional = row.numberOrNull("additionalPoints"),
                average = row.numberOrNull("averagePoints"),
            )
        },
        teams = root.optJSONArray("teams").rows().map { row ->
            // Metrics are sorted by key; null values are shown as an em dash.
            val metrics = row.optJSONObject("metrics")?.let { object_ ->
                object_.keys().asSequence().sorted().associateWith { key ->
                    if (object_.isNull(key)) "—" else object_.get(key).toString()
                }
            }.orEmpty()
            // associateWith keeps the sorted key order in the map, and a numeric metric such as 3
            // becomes the text "3".
            AndroidHistoryTeam(row.getString("key"), row.getString("name"), row.getInt("rank"), metrics)
        },
        winners = root.optJSONArray("winners").rows().map { row ->
            AndroidHistoryWinner(
                id = "${row.getString("scope")}:${row.getString("subjectKey")}",
                name = row.getString("name"),
                scope = row.getString("scope"),
                status = row.getString("status"),
            )
        },
        nominations = root.optJSONArray("nominations").rows().map { row ->
            AndroidHistoryNomination(
                id = "${row.getString("key")}:${row.getString("externalPlayerId")}",
                name = row.getString("name"),
                label = row.getString("label"),
            )
        },
    )
}

/**
 * A missing or null array yields an empty list; every element must be an object, or getJSONObject
 * throws.
 */
private fun JSONArray?.rows(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).map { getJSONObject(it) }
}

/**
 * Missing and JSON-null keys give null; any other value goes through getDouble, which throws if it
 * cannot be read as a number.
 */
private fun JSONObject.numberOrNull(key: String): Double? =
    if (isNull(key) || !has(key)) null else getDouble(key)

private fun JSONObject.textOrEmpty(key: String): String =
    if (isNull(key)) "" else optString(key)
