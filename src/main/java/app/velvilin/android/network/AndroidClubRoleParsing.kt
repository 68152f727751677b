/*
 * Converts club role rows between JSON and AndroidClubRole, in both directions. Capability flags
 * are tri-state: a flag that is absent or JSON null becomes null, and is written back as JSON
 * null. The encoder puts the flags on the row itself, and the parser falls back to the row when
 * there is no "eventCapabilities". Because of this, an encoded list parses back into the same
 * values.
 */
package app.velvilin.android.network

import app.velvilin.android.session.AndroidClubRole
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list. The !! is only reached when the length is above zero, so it
 * never throws.
 */
internal fun parseAndroidClubRoles(rows: JSONArray?): List<AndroidClubRole> =
  (0 until (rows?.length() ?: 0)).map { index ->
    val row = rows!!.getJSONObject(index)
    // Capabilities may be nested under "eventCapabilities" or sit on the row itself.
    val caps = row.optJSONObject("eventCapabilities") ?: row
    AndroidClubRole(
      clubId = row.optString("clubId"),
      clubName = row.optString("clubName"),
      role = row.optString("role"),
      status = row.optString("status"),
      canCreateEvents = caps.capability("canCreateEvents"),
      canManageOwnEvents = caps.capability("canManageOwnEvents"),
      canManageAllEvents = caps.capability("canManageAllEvents"),
    )
  }

private fun JSONObject.capability(key: String): Boolean? =
  if (!has(key) || isNull(key)) null else getBoolean(key)

internal fun encodeAndroidClubRoles(roles: List<AndroidClubRole>): String = JSONArray().also { array ->
  roles.forEach { role ->
    array.put(
      JSONObject()
        .put("clubId", role.clubId)
        .put("clubName", role.clubName)
        .put("role", role.role)
        .put("status", role.status)
        .put("canCreateEvents", role.canCreateEvents ?: JSONObject.NULL)
        .put("canManageOwnEvents", role.canManageOwnEvents ?: JSONObject.NULL)
        .put("canManageAllEvents", role.canManageAllEvents ?: JSONObject.NULL),
    )
  }
}.toString()
