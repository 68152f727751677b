/*
 * Handles club invitations: previewing one, accepting one, and turning failures into messages for
 * the user. The preview request is sent without a session token, and its shape is validated before
 * a preview is built. Accepting posts the invite token under the session token and returns the URL
 * extracted by parseWebHandoffUrl. A failure from either Result can be passed to clubInviteError.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import org.json.JSONObject

internal fun parseClubInvitePreview(body: String): AndroidClubInvitePreview {
  val root = JSONObject(body)
  // Accepts a body wrapped as {"invite": {...}} as well as a bare invite object.
  val invite = root.optJSONObject("invite") ?: root
  val club = invite.optJSONObject("club") ?: JSONObject()
  val id = invite.optString("id")
  val clubName = club.optString("name")
  // A missing id or club name throws IllegalArgumentException, which the caller's runCatching
  // turns into a failed Result. The text "invite missing" matches no known code, so
  // clubInviteError falls back to its generic message.
  require(id.isNotBlank() && clubName.isNotBlank()) { "invite missing" }
  return AndroidClubInvitePreview(
    id = id,
    clubId = club.optString("id"),
    clubName = clubName,
    city = club.optString("city"),
    logoUrl = club.optString("logoUrl"),
  )
}

internal fun previewClubInvite(token: String): Result<AndroidClubInvitePreview> = runCatching {
  val encoded = URLEncoder.encode(token, Charsets.UTF_8.name())
  parseClubInvitePreview(VelviLinHttp().get("/v1/club/invites/preview?token=$encoded"))
}

internal fun acceptClubInvite(sessionToken: String, inviteToken: String): Result<String> = runCatching {
  parseWebHandoffUrl(
    VelviLinHttp(tokenProvider = { sessionToken })
      .postJson("/v1/club/invites/mobile-accept", JSONObject().put("token", inviteToken)),
  )
}

internal fun clubInviteError(error: Throwable): String {
  val raw = error.message.orEmpty()
  // Codes are matched as substrings of the message, in this order, and the first hit wins. A null
  // message becomes "" and gets the generic connectivity message.
  return when {
    raw.contains("authentication_required") -> "Сначала войдите в свой профиль VelviLin, затем снова откройте приглашение."
    raw.contains("invite_expired") || raw.contains("invite_not_pending") -> "Приглашение уже использовано или срок его действия закончился. Попросите новую ссылку."
    raw.contains("player_active_club_limit_reached") -> "У профиля уже есть два активных клуба. Сначала нужно освободить одно место."
    else -> "Не удалось проверить приглашение. Проверьте интернет и повторите."
  }
}
