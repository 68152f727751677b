/*
 * Turns an AndroidSession into a versioned JSON string and back, so a session can be stored as
 * text. encode and decode must stay in step: each key written is read back under the same name.
 * decode accepts only version 1 and non-blank credentials. achievements, achievementProgress and
 * enrichmentLoaded are not written, so a decoded session carries their defaults.
 */
package app.velvilin.android.session

import app.velvilin.android.network.encodeAndroidClubRoles
import app.velvilin.android.network.parseAndroidClubRoles
import org.json.JSONArray
import org.json.JSONObject

object AndroidSessionCodec {
    fun encode(session: AndroidSession): String {
        // Mirrors the credential check in decode, so any session that encodes also passes that
        // check.
        require(session.token.isNotBlank() && session.userId.isNotBlank()) { "Incomplete account credentials" }
        // A null email is put as null, which org.json treats as removing the key; decode reads the
        // missing key as empty and maps it back to null.
        return JSONObject()
            .put("version", 1)
            .put("token", session.token)
            .put("userId", session.userId)
            .put("nickname", session.nickname)
            .put("clubRoles", JSONArray(encodeAndroidClubRoles(session.clubRoles)))
            .put("email", session.email)
            .put("requiresRecovery", session.requiresRecoveryCredentials)
            .put("needsProfileSetup", session.needsProfileSetup)
            .put("avatarUrl", session.avatarUrl)
            .put("playerId", session.playerId)
            .put("city", session.city)
            .put("homeClubId", session.homeClubId)
            .put("homeClubName", session.homeClubName)
            .put("homeClubLogoUrl", session.homeClubLogoUrl)
            .put("homeClubLogoBackground", session.homeClubLogoBackground)
            .toString()
    }

    fun decode(value: String): AndroidSession {
        val json = JSONObject(value)
        // getInt throws JSONException when version is absent; any other number fails the require
        // with IllegalArgumentException.
        require(json.getInt("version") == 1)
        val token = json.getString("token")
        val userId = json.getString("userId")
        require(token.isNotBlank() && userId.isNotBlank())
        // Missing optional keys fall back to defaults; e.g. {"version":1,"token":"t","userId":"u"}
        // decodes to nickname "VelviLin", email null and logo background "dark", matching the
        // constructor default.
        return AndroidSession(
            token = token,
            userId = userId,
            nickname = json.optString("nickname", "VelviLin"),
            clubRoles = parseAndroidClubRoles(json.optJSONArray("clubRoles")),
            email = json.string("email").ifEmpty { null },
            requiresRecoveryCredentials = json.optBoolean("requiresRecovery"),
            needsProfileSetup = json.optBoolean("needsProfileSetup"),
            avatarUrl = json.string("avatarUrl"),
            playerId = json.string("playerId"),
            city = json.string("city"),
            homeClubId = json.string("homeClubId"),
            homeClubName = json.string("homeClubName"),
            homeClubLogoUrl = json.string("homeClubLogoUrl"),
            homeClubLogoBackground = json.string("homeClubLogoBackground").ifEmpty { "dark" },
        )
    }

    /** Reads a string value, treating a missing key, JSON null or the literal "null" as empty. */
    private fun JSONObject.string(key: String): String=
        if (isNull(key)) "" else optString(key).takeUnless { it == "null" }.orEmpty()
}
