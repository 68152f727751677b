/*
 * Handles club invite links: previewing an invite without a session, accepting it with a session
 * token, and turning failures into user-facing Russian text. The preview and accept calls wrap
 * network and parse exceptions in Result, and clubInviteError maps the failure message onto one of
 * four texts by substring match.
 */
@file:JvmName("AndroidClubInviteKt")

package app.velvilin.android.network

import java.net.URLEncoder

import kotlin.text.Charsets

import org.json.JSONObject

/** Разбирает превью приглашения; без id приглашения или названия клуба бросает исключение. */
fun parseClubInvitePreview(body: String): AndroidClubInvitePreview {
    val envelope = JSONObject(body)
    // The invite may be nested under an invite key or be the top-level object itself; both shapes
    // parse the same way.
    val invite = envelope.optJSONObject("invite") ?: envelope
    val club = invite.optJSONObject("club") ?: JSONObject()
    val id = invite.optString("id")
    val name = club.optString("name")
    require(id.isNotBlank() && name.isNotBlank()) { "invite missing" }
    return AndroidClubInvitePreview(
        id = id,
        clubId = club.optString("id"),
        clubName = name,
        city = club.optString("city"),
        logoUrl = club.optString("logoUrl"),
    )
}

// Ошибки сети и разбора возвращаются как Result.failure.
fun previewClubInvite(token: String): Result<AndroidClubInvitePreview> = runCatching {
    val encoded = URLEncoder.encode(token, Charsets.UTF_8.name())
    parseClubInvitePreview(VelviLinHttp().get("/v1/club/invites/preview?token=$encoded"))
}

/** Принимает приглашение и возвращает web-handoff URL из ответа. */
fun acceptClubInvite(sessionToken: String, inviteToken: String): Result<String> = runCatching {
    val http = VelviLinHttp { sessionToken }
    parseWebHandoffUrl(http.postJson("/v1/club/invites/mobile-accept", JSONObject().put("token", inviteToken)))
}

// Текст ошибки приглашения для пользователя.
fun clubInviteError(error: Throwable): String {
    val text = error.message.orEmpty()
    // Checks run in order, so a message containing several codes gets the first matching text, and
    // a null message falls through to the generic one.
    return when {
        text.contains("authentication_required") ->
            "Сначала войдите в свой профиль VelviLin, затем снова откройте приглашение."
        text.contains("invite_expired") || text.contains("invite_not_pending") ->
            "Приглашение уже использовано или срок его действия закончился. Попросите новую ссылку."
        text.contains("player_active_club_limit_reached") ->
            "У профиля уже есть два активных клуба. Сначала нужно освободить одно место."
        else ->
            "Не удалось проверить приглашение. Проверьте интернет и повторите."
    }
}
