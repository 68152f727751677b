/*
 * Fetches and parses one page of a club's history archive. fetchClubHistory builds a query path
 * from URL-encoded parameters and passes the body from VelviLinHttp().get to parseClubHistory.
 * Both steps run inside runCatching, so network and parse errors arrive as a failed Result.
 * parseClubHistory maps the root object, players, tournaments, hall of fame and rating seasons. It
 * uses the private helpers objects and intOrNull so that absent arrays become empty lists and
 * absent or null numbers become null.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * playersTotal defaults to the size of this page's players list, which understates the total when
 * more pages exist.
 */
data class AndroidClubHistory(
    val clubId: String,
    val clubName: String,
    val years: List<Int>,
    val minimumAppearances: Int,
    val summary: AndroidClubHistorySummary,
    val players: List<AndroidClubHistoryPlayer>,
    val tournaments: List<AndroidClubHistoryTournament>,
    val hallOfFame: List<AndroidClubHistoryHallEntry>,
    val ratings: List<AndroidClubHistoryRatingSeason>,
    val playersTotal: Int = players.size,
    val playersHasMore: Boolean = false
)

/**
 * Loads one page (500 players) of a club's history archive; failures come back as a failed Result.
 * A null year asks for all years.
 */
fun fetchClubHistory(
    clubId: String,
    year: Int? = null,
    sourceKind: String = "all",
    order: String = "performance",
    offset: Int = 0,
): Result<AndroidClubHistory> = runCatching {
    /**
     * Encoding keeps characters such as spaces, slashes or ampersands in the id from changing the
     * path or query.
     */
    val encoded = URLEncoder.encode(clubId, "UTF-8")
    /**
     * Adds "&year=2023" for year 2023; a null year adds nothing and leaves the year filter off.
     */
    val yearQuery = year?.let { "&year=$it" }.orEmpty()
    /**
     * The limit is fixed at 500, so callers page forward by passing offset 0, 500, 1000 and so on.
     */
    parseClubHistory(
        VelviLinHttp().get(
            "/v1/clubs/$encoded/history?kind=${URLEncoder.encode(sourceKind, "UTF-8")}" +
                "&sort=${URLEncoder.encode(order, "UTF-8")}&offset=$offset&limit=500$yearQuery",
        ),
    )
}

/** Throws JSONException when a required field is missing; an absent list becomes an empty list. */
internal fun parseClubHistory(body: String): AndroidClubHistory {
    // Throws JSONException when the body is not a JSON object.
    val root = JSONObject(body)
    // A missing summary becomes an empty object, so every summary count reads as 0.
    val summary = root.optJSONObject("summary") ?: JSONObject()
    // Players are built before the constructor call because playersTotal falls back to their
    // count.
    val players = root.optJSONArray("players").objects().map {
        AndroidClubHistoryPlayer(
            id = it.getString("id"),
            name = it.getString("name"),
            rank = it.intOrNull("rank"),
            appearances = it.optInt("appearances"),
            wins = it.optInt("wins"),
            top3 = it.optInt("top3"),
            nominations = it.optInt("nominations"),
            bestRank = it.intOrNull("bestRank"),
            averageFinishPercentile = if (it.isNull("averageFinishPercentile")) null else it.optDouble("averageFinishPercentile"),
            qualified = it.optBoolean("qualified"),
            appearancesUntilQualified = it.optInt("appearancesUntilQualified"),
        )
    }
    // Only clubId is required at the root, and getString throws if it is absent; clubName falls
    // back to "".
    return AndroidClubHistory(
        clubId = root.getString("clubId"),
        clubName = root.optString("clubName"),
        years = root.optJSONArray("years")?.let { years -> (0 until years.length()).map(years::getInt) }.orEmpty(),
        minimumAppearances = root.optInt("minimumAppearances"),
        summary = AndroidClubHistorySummary(
            completedTournaments = summary.optInt("completedTournaments"),
            ongoingTournaments = summary.optInt("ongoingTournaments"),
            uniquePlayers = summary.optInt("uniquePlayers"),
            winners = summary.optInt("winners"),
            nominations = summary.optInt("nominations"),
        ),
        players = players,
        tournaments = root.optJSONArray("tournaments").objects().map {
            // id and title are required. startsOn, sourceKind and status default to "", and the
            // counts default to 0.
            AndroidClubHistoryTournament(
                id = it.getString("id"),
                title = it.getString("title"),
                startsOn = it.optString("startsOn"),
                sourceKind = it.optString("sourceKind"),
                status = it.optString("status"),
                participants = it.optInt("participants"),
                winners = it.optInt("winners"),
                nominations = it.optInt("nominations"),
            )
        },
        hallOfFame = root.optJSONArray("hallOfFame").objects().map {
            // A missing labels array gives an empty list; non-string elements are converted by
            // getString.
            val labels = it.optJSONArray("labels")
            AndroidClubHistoryHallEntry(
                id = it.getString("id"),
                name = it.getString("name"),
                wins = it.optInt("wins"),
                nominations = it.optInt("nominations"),
                labels = labels?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty(),
            )
        },
        ratings = root.optJSONArray("ratings").objects().map { season ->
            AndroidClubHistoryRatingSeason(
                year = season.getInt("year"),
                title = season.getString("title"),
                standings = season.optJSONArray("standings").objects().map {
                    // Unlike players, rank here is required and getInt throws if it is absent or
                    // non-numeric.
                    AndroidClubHistoryRatingRow(
                        id = it.getString("id"),
                        name = it.getString("name"),
                        rank = it.getInt("rank"),
                        gamesPlayed = it.intOrNull("gamesPlayed"),
                        ratingValue = if (it.isNull("rating")) null else it.optDouble("rating"),
                    )
                },
            )
        },
        playersTotal = root.optInt("playersTotal", players.size),
        playersHasMore = root.optBoolean("playersHasMore"),
    )
}

/**
 * Each element must be an object; getJSONObject throws on anything else, including a JSON null
 * entry.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map(::getJSONObject)

/**
 * isNull covers both absent keys and JSON null; a present but non-numeric value falls through
 * optInt and becomes 0.
 */
private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
