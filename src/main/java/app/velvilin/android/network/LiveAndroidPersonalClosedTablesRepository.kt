/*
 * Implements the closed-tables repository over HTTP: each public call validates its ids and
 * arguments, then sends one GET, POST or PATCH through VelviLinHttp and parses the returned JSON
 * into a closed table or player-action record. Every call goes through request, which moves the
 * blocking work to Dispatchers.IO and registers a cancellation handle in a shared concurrent set
 * while it runs. cancelPending cancels every handle in that set. After parsing, each mutating call
 * checks that the response matches what was asked, and throws IllegalStateException if it does
 * not.
 */
package app.velvilin.android.network

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The default client's token lambda always returns the token passed here, so one instance keeps
 * one session token for its whole life.
 */
class LiveAndroidPersonalClosedTablesRepository(
    token: String,
    private val http: VelviLinHttp = VelviLinHttp(tokenProvider = { token }),
) : AndroidPersonalClosedTablesRepository {
    // Holds handles only while their operation runs; it is concurrent because requests run on IO
    // threads while cancelPending may be called from any thread.
    private val active = ConcurrentHashMap.newKeySet<AndroidHttpCancellation>()

    override suspend fun list(
        cancellation: AndroidHttpCancellation?,
    ): List<AndroidClosedTable> = request(cancellation) {
        parseAndroidClosedTables(http.getNetworkOnly("/v1/me/closed-tables", it))
    }

    override suspend fun read(
        tableId: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidClosedTable = request(cancellation) {
        // Called only for its check; the unchanged tableId is what goes into the path.
        tableId.checkedId()
        val response = JSONObject(
            http.getNetworkOnly("/v1/me/closed-tables/$tableId", it),
        )
            .getJSONObject("table")
        val loaded = parseAndroidClosedTable(response)
        // Rejects a response for a different table, for example asking for "t1" and receiving
        // "t2".
        check(loaded.id == tableId) { "closed_table_response_mismatch" }
        loaded
    }

    override suspend fun create(
        clubId: String,
        title: String,
        scheduledAt: String,
        notes: String,
        inviteePlayerId: String,
        clientRequestId: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidClosedTable = request(cancellation) {
        val requestClubId = clubId.checkedId()
        val response = JSONObject(
            http.postJson(
                "/v1/me/closed-tables",
                JSONObject()
                    .put("clubId", requestClubId)
                    .put("title", title.trim())
                    .put("scheduledAt", scheduledAt)
                    .put("notes", notes.trim())
                    .put("inviteePlayerId", inviteePlayerId.checkedId())
                    .put("clientRequestId", clientRequestId.checkedId()),
                it,
            ),
        ).getJSONObject("table")
        val created = parseAndroidClosedTable(response)
        // The created table must show the caller as organizer and carry the caller's clubId as
        // passed in.
        check(
            created.viewerRelation == "organizer" &&
                created.clubId == clubId,
        ) { "closed_table_create_response_mismatch" }
        created
    }

    override suspend fun invite(
        tableId: String,
        playerId: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidClosedTable = request(cancellation) {
        tableId.checkedId()
        val response = JSONObject(
            http.postJson(
                "/v1/me/closed-tables/$tableId/invitations",
                JSONObject().put("playerId", playerId.checkedId()),
                it,
            ),
        ).getJSONObject("table")
        val table = parseAndroidClosedTable(response)
        // The invite response must be the same table and must still show the caller as organizer.
        check(table.id == tableId && table.viewerRelation == "organizer") {
            "closed_table_invite_response_mismatch"
        }
        table
    }

    override suspend fun cancel(
        tableId: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidClosedTable = request(cancellation) {
        tableId.checkedId()
        val response = JSONObject(
            http.postJson(
                "/v1/me/closed-tables/$tableId/cancel",
                JSONObject(),
                it,
            ),
        ).getJSONObject("table")
        val cancelled = parseAndroidClosedTable(response)
        // A table counts as cancelled only when the response includes a non-null cancelledAt.
        check(
            cancelled.id == tableId &&
                cancelled.cancelledAt != null,
        ) { "closed_table_cancel_response_mismatch" }
        cancelled
    }

    override suspend fun respond(
        invitationId: String,
        response: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidClosedTable = request(cancellation) {
        invitationId.checkedId()
        // Any other value, such as "maybe", throws IllegalArgumentException before a request is
        // sent.
        require(response == "going" || response == "not_going")
        val payload = JSONObject(
            http.postJson(
                "/v1/me/closed-table-invitations/$invitationId/respond",
                JSONObject().put("response", response),
                it,
            ),
        )
        // Unlike the other calls, this response wraps both a table and an invitation object.
        val table = parseAndroidClosedTable(payload.getJSONObject("table"))
        val invitation = payload.getJSONObject("invitation")
        // The invitation must be the one answered, and it must point at the returned table's id.
        check(
            invitation.getString("id").checkedId() == invitationId &&
                invitation.getString("tableId").checkedId() == table.id,
        ) {
            "closed_table_response_mismatch"
        }
        table
    }

    override suspend fun setClubStatus(
        tableId: String,
        clubId: String,
        status: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidClosedTable = request(cancellation) {
        tableId.checkedId()
        clubId.checkedId()
        // Only "accepted" or "rejected" pass; the clubId goes in the body, not the path.
        require(status == "accepted" || status == "rejected")
        val response = JSONObject(
            http.patchJson(
                "/v1/club/closed-tables/$tableId/status",
                JSONObject().put("clubId", clubId).put("status", status),
                it,
            ),
        ).getJSONObject("table")
        val table = parseAndroidClosedTable(response)
        // The new club status must match the one requested, as well as the table and club ids.
        check(
            table.id == tableId &&
                table.clubId == clubId &&
                table.clubStatus == status,
        ) { "closed_table_status_response_mismatch" }
        table
    }

    override suspend fun playerActions(
        playerId: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidPlayerInvitationActions = request(cancellation) {
        playerId.checkedId()
        val response = JSONObject(
            http.getNetworkOnly("/v1/me/players/$playerId/actions", it),
        )
        // getString throws JSONException when playerId is missing from the response.
        response.getString("playerId").checkedId()
        AndroidPlayerInvitationActions(
            canInvite = response.getBoolean("canInvite"),
            unavailableReason = response.optNullableString("invitationUnavailableReason"),
            isSelf = response.getBoolean("isSelf"),
        )
    }

    // Uses the caller's handle if one is given, otherwise a new one, so cancelPending can always
    // reach the operation.
    private suspend fun <T> request(
        provided: AndroidHttpCancellation?,
        operation: (AndroidHttpCancellation) -> T,
    ): T = withContext(Dispatchers.IO) {
        val cancellation = provided ?: AndroidHttpCancellation()
        active.add(cancellation)
        try {
            operation(cancellation)
        } finally {
            // Removal runs even when the operation throws, so failed requests never stay
            // registered.
            active.remove(cancellation)
        }
    }

    override fun cancelPending() {
        // Cancels a snapshot of the set, so finishing requests can remove themselves during the
        // loop; requests started afterwards are not affected.
        active.toList().forEach { it.cancel() }
    }
}

private fun String.checkedId(): String = checkedId(this)
