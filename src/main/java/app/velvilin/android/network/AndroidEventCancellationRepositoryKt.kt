/*
 * Converts JSON rows from the club events API into managed-event and publication-cleanup models,
 * and builds the request path for a single event. Optional strings pass through the private clean
 * helper, so a missing key or a literal "null" becomes an empty string.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import org.json.JSONObject

fun parseManagedEvent(row: JSONObject): ManagedClubEvent =
    ManagedClubEvent(
        id = row.getString("id"), 
        clubId = row.clean("clubId"), 
        status = row.getString("status"), 
        creatorId = row.clean("createdByAppUserId")
    )

/**
 * A missing channels or objects array gives an empty list, and inventoryKnown is true only when both
 * arrays were present in the row.
 */
fun parsePublicationCleanup(row: JSONObject): PublicationCleanup {
    val channels = row.optJSONArray("channels")
    val objects = row.optJSONArray("objects")
    return PublicationCleanup(
        state = row.optString("state", "unknown"),
        channels = (0 until (channels?.length() ?: 0)).map { index ->
            val item = channels!!.getJSONObject(index)
            CleanupChannel(item.getString("provider"), item.optBoolean("complete"), item.clean("warning"))
        },
        objects = (0 until (objects?.length() ?: 0)).map { index ->
            val item = objects!!.getJSONObject(index)
            CleanupObject(item.getString("provider"), item.getString("state"), item.optBoolean("owned"), item.clean("errorCode"), item.clean("url"))
        },
        inventoryKnown = channels != null && objects != null,
    )
}

/**
 * Only the id and the club id are URL-encoded, and the suffix is inserted as given. For example,
 * id "a b", club "c" and suffix "/x" give "/v1/club/events/a+b/x?clubId=c".
 */
fun eventPath(eventId: String, clubId: String, suffix: String = ""): String =
    "/v1/club/events/${URLEncoder.encode(eventId, "UTF-8")}$suffix" +
        "?clubId=${URLEncoder.encode(clubId, "UTF-8")}"

/**
 * Reads the publication cleanup report of a cancelled event; retry first asks the server to run
 * the cleanup again. Both answer {publicationCleanup: {...}} like the cancel response.
 */
internal fun cleanupPublication(
    eventId: String,
    clubId: String,
    retry: Boolean,
    repository: LiveAndroidEventCancellationRepository,
): PublicationCleanup {
    val body = if (retry) {
        repository.http.postJson(eventPath(eventId, clubId, "/publication-cleanup/retry"), JSONObject())
    } else {
        repository.http.getNetworkOnly(eventPath(eventId, clubId, "/publication-cleanup"))
    }
    return parsePublicationCleanup(JSONObject(body).getJSONObject("publicationCleanup"))
}

/** Trimmed string value; a literal "null" or a missing key yields an empty string. */
private fun JSONObject.clean(name: String) = optString(name).trim().takeUnless { it == "null" }.orEmpty()
