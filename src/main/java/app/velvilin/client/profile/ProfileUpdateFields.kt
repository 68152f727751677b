/*
 * Serializes a profile update to a JSON object string, leaving out any field that is null.
 */
package app.velvilin.client.profile

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ProfileUpdateFields(
    val nickname: String,
    val fullName: String?,
    val city: String?,
    val homeClubId: String?
) {
    fun encode(): String = buildJsonObject {
        // Only the nickname is trimmed. The other values are sent as given.
        put("nickname", nickname.trim())
        fullName?.let { put("fullName", it) }
        city?.let { put("city", it) }
        homeClubId?.let { put("homeClubId", it) }
    }.toString()
}
