/*
 * Fetches a club's awards and seasons with one GET, URL-encoding the club id and title into the
 * path and query. The same response body is then parsed twice, once for awards and once for the
 * seasons array. Request or JSON errors end up in the returned Result.
 */
@file:JvmName("AndroidClubHallKt")

package app.velvilin.android.network

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

fun parseClubSeasons(body: String): List<AndroidClubSeason> {
    // A missing seasons key yields an empty list rather than an error.
    val array = JSONObject(body).optJSONArray("seasons") ?: JSONArray()
    val items = ArrayList<AndroidClubSeason>()
    for (index in 0 until array.length()) {
        val item = array.getJSONObject(index)
        items += AndroidClubSeason(
            title = item.clubText("title"),
            // Numeric year if positive, otherwise whatever text the server sent
            year = item.optInt("year").takeIf { it > 0 }?.toString().orEmpty().ifBlank { item.clubText("year") },
            winner = item.clubText("finalWinnerName"),
        )
    }
    // Drop seasons that carry nothing to show
    return items.filterNot { it.year.isBlank() && it.title.isBlank() && it.winner.isBlank() }
}

fun parseClubHall(body: String): AndroidClubHall = AndroidClubHall(
    awards = parseClubAwards(body),
    seasons = parseClubSeasons(body),
)

fun fetchClubHall(
    clubId: String,
    title: String,
    limit: Int = 8,
): Result<AndroidClubHall> = runCatching {
    val encodedClubId = URLEncoder.encode(clubId, "UTF-8")
    val encodedTitle = URLEncoder.encode(title, "UTF-8")
    val body = VelviLinHttp().get("/v1/clubs/$encodedClubId/awards?title=$encodedTitle&limit=$limit")
    parseClubHall(body)
}
