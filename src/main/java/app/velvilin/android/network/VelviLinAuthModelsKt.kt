/*
 * Turns JSON response bodies into AndroidSession values: one from a sign-in reply that must carry
 * a non-blank sessionToken, and one from a profile reply paired with a token the caller already
 * holds. Both require a user object with an id and prefer nickname over fullName for the display
 * name.
 */
@file:JvmName("VelviLinAuthModelsKt")

package app.velvilin.android.network

import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.preferredProfileAvatar
import org.json.JSONObject

fun parseSignInSession(body: String): AndroidSession {
    val root = JSONObject(body)
    val user = root.getJSONObject("user")
    // A missing key gives an empty string from optString, so both absent and blank tokens end in
    // the exception.
    val token = root.optString("sessionToken").takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("sessionToken missing")
    val id = user.getString("id")
    // "VelviLin" is used only when fullName is absent; a blank fullName stays blank.
    val name = user.optString("nickname").ifBlank { user.optString("fullName", "VelviLin") }
    // Sign-in yields no club roles, and every field not named here keeps its AndroidSession
    // default.
    return AndroidSession(
        token = token,
        userId = id,
        displayName = name,
        clubRoles = emptyList(),
        avatarURL = cleanJsonText(user.optString("avatarURL")),
    )
}

fun parseMeSession(body: String, token: String): AndroidSession {
    val root = JSONObject(body)
    val user = root.getJSONObject("user")
    val player = root.optJSONObject("player")
    // Progress is parsed first because the unlocked titles below are computed from it.
    val progress = parseAchievementProgress(root.optJSONArray("achievementProgress"))
    val id = user.getString("id")
    val name = user.optString("nickname").ifBlank { user.optString("fullName", "VelviLin") }
    return AndroidSession(
        token = token,
        userId = id,
        displayName = name,
        clubRoles = parseAndroidClubRoles(root.optJSONArray("clubRoles")),
        achievements = unlockedAchievementTitles(user.optJSONArray("achievements"), progress),
        achievementProgress = progress,
        email = user.optString("email").trim().takeIf { it.isNotEmpty() && it != "null" },
        requiresRecoveryCredentials = user.optBoolean("requiresRecoveryCredentials"),
        requiresProfileSetup = root.optBoolean("requiresProfileSetup"),
        city = cleanJsonText(player?.optString("city")).ifBlank {
            // Location is used only when the cleaned player city is empty, including when there is
            // no player object.
            cleanJsonText(user.optString("location"))
        },
        homeClubId = cleanJsonText(player?.optString("homeClubId")),
        homeClubName = cleanJsonText(player?.optString("homeClubName")),
        avatarURL = preferredProfileAvatar(
            userAvatarURL = user.optString("avatarURL"),
            playerAvatarURL = player?.optString("avatarURL"),
        ),
        playerId = cleanJsonText(player?.optString("id")),
    )
}

/**
 * For example, "  null " trims to "null" and returns "", and a null value also returns "".
 */
private fun cleanJsonText(value: String?): String =
    value?.trim().orEmpty().takeIf { it.isNotBlank() && it != "null" }.orEmpty()
