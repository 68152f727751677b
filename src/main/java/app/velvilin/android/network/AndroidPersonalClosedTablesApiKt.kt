/*
 * Turns a closed-tables JSON response into AndroidClosedTable objects, one row at a time through
 * parseAndroidClosedTable. Every id field must pass checkedId, and required fields throw
 * JSONException when absent. Optional text fields go through optNullableString, so blanks and the
 * literal "null" become Kotlin null.
 */
@file:JvmName("AndroidPersonalClosedTablesApiKt")

package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

public fun parseAndroidClosedTables(body: String): List<AndroidClosedTable> {
    val tables: JSONArray = JSONObject(body).getJSONArray("tables")
    // Keeps the array's order; an empty array gives an empty list, and one bad row fails the whole
    // list.
    return (0 until tables.length()).map { index -> parseAndroidClosedTable(tables.getJSONObject(index)) }
}

@Throws(JSONException::class)
public fun parseAndroidClosedTable(row: JSONObject): AndroidClosedTable {
    val organizer = row.getJSONObject("organizer")
    val participants = row.getJSONArray("participants")
    return AndroidClosedTable(
        id = checkedId(row.getString("id")),
        clubId = checkedId(row.getString("clubId")),
        clubName = row.getString("clubName"),
        city = row.optNullableString("city"),
        title = row.getString("title"),
        scheduledAt = row.getString("scheduledAt"),
        notes = row.optNullableString("notes").orEmpty(),
        clubStatus = row.getString("clubStatus"),
        capacity = row.getInt("capacity"),
        confirmedCount = row.getInt("confirmedCount"),
        cancelledAt = row.optNullableString("cancelledAt"),
        organizer = AndroidClosedTableProfile(
            playerId = checkedId(organizer.getString("playerId")),
            displayName = organizer.getString("displayName")
        ),
        participants = (0 until participants.length()).map { index ->
            val row = participants.getJSONObject(index)
            AndroidClosedTableParticipant(
                playerId = checkedId(row.getString("playerId")),
                displayName = row.getString("displayName"),
                isOrganizer = row.getBoolean("isOrganizer"),
                responseStatus = row.getString("responseStatus")
            )
        },
        viewerRelation = row.getString("viewerRelation"),
        viewerInvitationId = row.optNullableString("viewerInvitationId"),
        viewerResponseStatus = row.optNullableString("viewerResponseStatus")
    )
}

/**
 * Accepts UUID-shaped strings of version 1 to 5 in either letter case, e.g.
 * "123e4567-e89b-12d3-a456-426614174000" passes; anything else throws IllegalArgumentException.
 */
internal fun checkedId(value: String): String {
    require(Regex("""(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}""").matches(value)) { "invalid_identifier" }
    return value
}

/**
 * optString gives "" for a missing key and "null" for JSON null, so those and whitespace-only
 * values all map to null.
 */
internal fun JSONObject.optNullableString(name: String): String? =
    optString(name).trim().takeIf { it.isNotEmpty() && it != "null" }
