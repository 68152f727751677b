/*
 * Builds the registration JSON body, which always has a nickname and adds each optional field only
 * when it has a value.
 */
package app.velvilin.android.network

import org.json.JSONObject

fun registrationRequestBody(
    nickname: String,
    userId: String?,
    arrivalTime: String?,
    registrationSource: String?,
    providerBookingVersion: Int? = null,
) = JSONObject().put("nickname", nickname).apply {
    if (!userId.isNullOrBlank()) put("appUserId", userId)
    arrivalTime?.let { put("arrivalTime", it) }
    registrationSource?.let { put("registrationSource", it) }
    // The booking version is sent only with a non-blank user id. If the id is blank, both are left
    // out.
    if (!userId.isNullOrBlank() && providerBookingVersion != null) put("providerBookingVersion", providerBookingVersion)
}

/** Roster-add body: club and nickname, plus the player id only when one is known. */
internal fun eventRosterAddRequestBody(clubId: String, nickname: String, playerId: String?) =
    JSONObject().put("clubId", clubId).put("nickname", nickname).apply {
        if (!playerId.isNullOrBlank()) put("playerId", playerId)
    }
