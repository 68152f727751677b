/*
 * Fetches and parses two views of club influence from the VelviLin API: a club's standings, and
 * the signed-in player's summary for each club. Each fetch builds a path with URL-encoded
 * parameters and hands the response body to its parser. runCatching wraps any thrown network or
 * JSON exception in a failed Result. The parsers treat a missing array as empty, and they drop
 * rows whose name is blank.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** A club's influence table over the last windowDays days. */
data class AndroidClubInfluence(val windowDays: Int, val standings: List<AndroidInfluenceRow>)

internal fun parseClubInfluence(body: String): AndroidClubInfluence {
  val root = JSONObject(body)
  val standings = root.optJSONArray("standings") ?: JSONArray()
  val rows = (0 until standings.length()).map { index ->
    val item = standings.getJSONObject(index)
    AndroidInfluenceRow(
      name = item.optString("displayName"),
      points = item.optInt("points"),
      games = item.optInt("games"),
      nights = item.optInt("nights"),
      position = item.optInt("position"),
    )
  }.filter { it.name.isNotBlank() }
  return AndroidClubInfluence(root.optInt("windowDays"), rows)
}

internal fun parseMyClubInfluence(body: String): List<AndroidMyClubVisit> {
  val array = JSONObject(body).optJSONArray("clubs") ?: JSONArray()
  return (0 until array.length()).map { index ->
    val item = array.getJSONObject(index)
    val club = item.optJSONObject("club") ?: JSONObject()
    // When "current" is absent, both position and points fall back to 0, so 0 also stands for "no
    // current standing".
    val current = item.optJSONObject("current")
    AndroidMyClubVisit(
      clubName = club.optString("name"),
      games = item.optInt("lifetimeGames"),
      nights = item.optInt("lifetimeNights"),
      position = current?.optInt("position") ?: 0,
      points = current?.optInt("points") ?: 0,
    )
  }.filter { it.clubName.isNotBlank() }
}

internal fun fetchClubInfluence(clubId: String, title: String): Result<AndroidClubInfluence> = runCatching {
  // Both values are form-encoded, so a title of "a b" is sent as "a+b".
  VelviLinHttp().get("/v1/clubs/${URLEncoder.encode(clubId, "UTF-8")}/influence?title=${URLEncoder.encode(title, "UTF-8")}").let(::parseClubInfluence)
}

internal fun fetchMyClubInfluence(token: String): Result<List<AndroidMyClubVisit>> = runCatching {
  VelviLinHttp(tokenProvider = { token }).get("/v1/me/club-influence").let(::parseMyClubInfluence)
}
