/*
 * Loads the active players of a club as judge suggestions. The source object keeps one
 * authenticated client and checks the club id before requesting the overview. The parser then
 * confirms that the response describes that same club. Finally it turns each valid, non-archived
 * player into a suggestion that carries the club name.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import org.json.JSONObject

internal class AndroidClubOverviewPlayerSource(token: String) {
  /**
   * The token is captured once, so every request from this object uses the same session.
   */
  private val http = VelviLinHttp(tokenProvider = { token })

  fun load(clubId: String): Result<List<AndroidJudgePlayerSuggestion>> = runCatching {
    require(isCanonicalPlayerUuid(clubId)) { "clubId must be a UUID" }
    parseClubOverviewPlayers(
      http.get("/v1/club/overview?clubId=${URLEncoder.encode(clubId, "UTF-8")}"),
      clubId,
    )
  }
}

internal fun parseClubOverviewPlayers(
  body: String,
  expectedClubId: String,
): List<AndroidJudgePlayerSuggestion> {
  val root = JSONObject(body)
  // The id is trimmed and compared case-insensitively, so an upper-case UUID still matches. A
  // missing club object or id reads as "" and fails the check.
  require(
    root.optJSONObject("club")
      ?.optString("id")
      ?.trim()
      .orEmpty()
      .equals(expectedClubId, ignoreCase = true),
  ) { "club_overview_identity_mismatch" }
  val clubName = root.optJSONObject("club")
    ?.optString("name")
    ?.trim()
    ?.takeIf { it.isNotEmpty() && it != "null" }
  val players = root.optJSONArray("players") ?: return emptyList()
  return buildList {
    for (index in 0 until players.length()) {
      val player = players.optJSONObject(index) ?: continue
      if (player.optBoolean("isArchived")) continue
      val id = player.optString("id")
      if (!isCanonicalPlayerUuid(id)) continue
      // Takes the first non-blank name in priority order, treating the text "null" as blank. A
      // player with no usable name is skipped.
      val name = listOf("nickname", "displayName", "canonicalName")
        .asSequence()
        .map { player.optString(it).trim() }
        .firstOrNull { it.isNotEmpty() && it != "null" }
        ?: continue
      // Ids are lowercased so that the distinctBy below merges duplicates that differ only in
      // case, keeping the first one seen. The last three fields are always null here.
      add(
        AndroidJudgePlayerSuggestion(
          id.lowercase(),
          name,
          clubName,
          player.optString("avatarUrl").trim().takeIf { it.isNotEmpty() && it != "null" },
          null,
          null,
          null,
        ),
      )
    }
  }.distinctBy(AndroidJudgePlayerSuggestion::id)
}
