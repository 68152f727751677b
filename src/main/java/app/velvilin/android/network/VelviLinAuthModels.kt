/*
 * Turns JSON response bodies from the sign-in, current-user and enrichment calls into session
 * values. Sign-in yields a minimal session that carries the token from the body. The current-user
 * parse takes the token from the caller and fills profile, club and player fields; the bootstrap
 * variant is the same parse, flagged as lacking enrichment. Optional text is normalised through
 * cleanJsonText, so absent, blank or literal "null" values all become empty strings.
 */
package app.velvilin.android.network

import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.preferredProfileAvatar
import org.json.JSONObject

fun parseSignInSession(body: String): AndroidSession {
    val root = JSONObject(body)
    val user = root.getJSONObject("user")
    val sessionToken = root.optString("sessionToken")
    // optString returns an empty string for a missing key, so this one check rejects both an
    // absent token and a blank one.
    if (sessionToken.isBlank()) throw IllegalArgumentException("sessionToken missing")
    // The username falls back from nickname to fullName; "VelviLin" is used only when fullName
    // is absent, while a present but blank fullName stays blank.
    return AndroidSession(
        token = sessionToken,
        userId = user.getString("id"),
        nickname = user.optString("nickname").ifBlank { user.optString("fullName", "VelviLin") },
        clubRoles = emptyList(),
        avatarUrl = cleanJsonText(user.optString("avatarURL")),
    )
}

/**
 * The session token is the caller's argument, never read from the body; includesEnrichment only
 * sets enrichmentLoaded.
 */
fun parseMeSession(
    body: String,
    token: String,
    includesEnrichment: Boolean = true,
): AndroidSession {
    val root = JSONObject(body)
    val user = root.getJSONObject("user")
    // When there is no player object, every player-derived field sees null and cleanJsonText turns
    // it into an empty string.
    val currentPlayer = root.optJSONObject("player")
    // Progress is parsed once and reused both to unlock titles and as the stored snapshot.
    val playerProgress = parseAchievementProgress(root.optJSONArray("achievementProgress"))
    return AndroidSession(
        token = token,
        userId = user.getString("id"),
        nickname = user.optString("nickname").ifBlank { user.optString("fullName", "VelviLin") },
        clubRoles = parseAndroidClubRoles(root.optJSONArray("clubRoles")),
        achievements = unlockedAchievementTitles(user.optJSONArray("achievements"), playerProgress),
        email = user.optString("email").trim().takeIf { it.isNotEmpty() && it != "null" },
        requiresRecoveryCredentials = user.optBoolean("requiresRecoveryCredentials"),
        needsProfileSetup = root.optBoolean("requiresProfileSetup"),
        city = cleanJsonText(currentPlayer?.optString("city")).ifBlank {
            // The player's city wins, and the user's location is used only when that city is empty
            // after cleaning.
            cleanJsonText(user.optString("location"))
        },
        achievementProgress = playerProgress,
        homeClubId = cleanJsonText(currentPlayer?.optString("homeClubId")),
        homeClubName = cleanJsonText(currentPlayer?.optString("homeClubName")),
        avatarUrl = preferredProfileAvatar(
            accountAvatar = user.optString("avatarURL"),
            playerAvatar = currentPlayer?.optString("avatarURL"),
        ),
        playerId = cleanJsonText(currentPlayer?.optString("id")),
        homeClubLogoUrl = cleanJsonText(currentPlayer?.optString("homeClubLogoURL")),
        homeClubLogoBackground = cleanJsonText(currentPlayer?.optString("homeClubLogoBackground"))
            .ifBlank { "dark" },
        enrichmentLoaded = includesEnrichment,
    )
}

/**
 * Bootstrap bodies share the current-user format, so only enrichmentLoaded differs
 * (false).
 */
fun parseBootstrapSession(body: String, token: String): AndroidSession =
    parseMeSession(body, token, includesEnrichment = false)

fun parseCurrentUserEnrichment(body: String): AndroidCurrentUserEnrichment {
    val root = JSONObject(body)
    val generatedAt = root.optString("generatedAt").trim()
    // The default of -1 makes a missing cacheMaxAgeSeconds fail the check below, while 0 is still
    // accepted.
    val maxAge = root.optInt("cacheMaxAgeSeconds", -1)
    if (generatedAt.isEmpty() || maxAge < 0) throw IllegalArgumentException("Invalid enrichment response")
    return AndroidCurrentUserEnrichment(
        playerId = root.nullableString("playerId"),
        gameStatisticsJson = root.optJSONObject("gameStatistics")?.toString(),
        achievementProgress = parseAchievementProgress(root.optJSONArray("achievementProgress")),
        generatedAt = generatedAt,
        cacheMaxAgeSeconds = maxAge,
    )
}

/** Trims the value and maps missing, blank or literal "null" text to an empty string. */
private fun cleanJsonText(value: String?): String = value
    ?.trim()
    ?.takeUnless { it.isBlank() || it == "null" }
    .orEmpty()
