/*
 * Loads an event with its announcement poster config, uploads poster images and sends event edits
 * through VelviLinHttp, each on Dispatchers.IO. load accepts the two GET responses only when
 * their updatedAt values match. The caller later hands that version back to update as
 * expectedUpdatedAt. Every event response must echo the requested id and club, with the club
 * compared case-insensitively. It must also carry a status in EDITABLE_EVENT_STATUSES before it is
 * returned.
 */
package app.velvilin.android.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LiveAndroidEventAnnouncementEditRepository(
    token: String,
    private val http: VelviLinHttp = VelviLinHttp(tokenProvider = { token }),
) : AndroidEventAnnouncementEditRepository {
    override suspend fun load(
        eventId: String,
        clubId: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidEventAnnouncementEditSnapshot = withContext(Dispatchers.IO) {
        require(eventId.isNotBlank() && clubId.isNotBlank())
        // Two attempts are made because the announcement and the event come from separate
        // requests. An edit that lands between them leaves mismatched updatedAt values, and the
        // pair is fetched once more.
        repeat(2) {
            cancellation.throwIfCancelled()
            val announcement = parseAnnouncementPosterConfig(JSONObject(
                http.getNetworkOnly(
                    announcementPath(eventId, clubId),
                    cancellation,
                ),
            ))
            val eventBody = JSONObject(http.getNetworkOnly(eventPath(eventId, clubId), cancellation))
                .getJSONObject("event")
            val event = parseEditableEvent(eventBody)
            check(event.id == eventId && event.clubId.equals(clubId, ignoreCase = true)) {
                "event_response_mismatch"
            }
            check(event.status in EDITABLE_EVENT_STATUSES) { "event_not_editable" }
            // Example: the announcement reads T1 and the event reads T2 after a concurrent save,
            // so the loop retries. If the second pass reads T2 for both, that snapshot is
            // returned.
            if (event.updatedAt == announcement.updatedAt) {
                return@withContext AndroidEventAnnouncementEditSnapshot(
                    event = event,
                    poster = announcement,
                )
            }
        }
        // Reached only when both attempts saw differing versions; it throws IllegalStateException
        // rather than returning an inconsistent pair.
        error("event_version_changed")
    }

    override suspend fun uploadPoster(
        clubId: String,
        image: ByteArray,
        cancellation: AndroidHttpCancellation,
    ): AndroidEventAnnouncementPosterUpload = withContext(Dispatchers.IO) {
        val body = JSONObject(
            http.putBytes(
                path = "/v1/club/event-announcement/poster/${clubId.encode()}",
                bytes = image,
                contentType = "image/jpeg",
                cancellation = cancellation,
            ),
        )
        // optString gives an empty string for a missing key, and trimming makes whitespace-only
        // values fail the check below too.
        val posterKey = body.optString("posterKey").trim()
        val posterUrl = body.optString("posterUrl").trim()
        check(posterKey.isNotEmpty() && posterUrl.isNotEmpty()) { "poster_upload_unconfirmed" }
        AndroidEventAnnouncementPosterUpload(posterKey, posterUrl)
    }

    override suspend fun update(
        eventId: String,
        clubId: String,
        expectedUpdatedAt: String,
        original: AndroidEditableEvent,
        draft: AndroidEventAnnouncementEditDraft,
        poster: AndroidEventAnnouncementPosterUpload?,
        posterExpectedUpdatedAt: String?,
        cancellation: AndroidHttpCancellation,
    ): AndroidEditableEvent = withContext(Dispatchers.IO) {
        // The original event must be the one the PATCH targets; otherwise this throws
        // IllegalArgumentException before any request is sent.
        require(original.id == eventId && original.clubId.equals(clubId, ignoreCase = true))
        val payload = buildEventAnnouncementEditPayload(
            expectedUpdatedAt = expectedUpdatedAt,
            original = original,
            draft = draft,
            poster = poster,
            posterExpectedUpdatedAt = posterExpectedUpdatedAt,
        )
        val response = JSONObject(
            http.patchJson(
                path = eventPath(eventId, clubId),
                body = payload,
                cancellation = cancellation,
            ),
        ).getJSONObject("event")
        val updated = parseEditableEvent(response)
        check(updated.id == eventId && updated.clubId.equals(clubId, ignoreCase = true)) {
            "event_response_mismatch"
        }
        // This uses a message distinct from load, marking that the write was sent but the returned
        // event is not confirmed editable.
        check(updated.status in EDITABLE_EVENT_STATUSES) { "event_update_unconfirmed" }
        updated
    }
}
