/*
 * Contract for a player's closed tables. Listing gives every table, and create, read, invite,
 * respond, setClubStatus and cancel each return the resulting AndroidClosedTable. playerActions
 * returns the invitation actions for one player, and every suspend call takes an optional
 * AndroidHttpCancellation, null by default.
 */
package app.velvilin.android.network

public interface AndroidPersonalClosedTablesRepository {
    public suspend fun list(cancellation: AndroidHttpCancellation? = null): List<AndroidClosedTable>
    /**
     * clientRequestId travels with the other table fields.
     */
    public suspend fun create(clubId: String, title: String, scheduledAt: String, notes: String, inviteePlayerId: String, clientRequestId: String, cancellation: AndroidHttpCancellation? = null): AndroidClosedTable
    public suspend fun read(tableId: String, cancellation: AndroidHttpCancellation? = null): AndroidClosedTable
    public suspend fun invite(tableId: String, playerId: String, cancellation: AndroidHttpCancellation? = null): AndroidClosedTable
    public suspend fun respond(invitationId: String, response: String, cancellation: AndroidHttpCancellation? = null): AndroidClosedTable
    public suspend fun setClubStatus(tableId: String, clubId: String, status: String, cancellation: AndroidHttpCancellation? = null): AndroidClosedTable
    public suspend fun cancel(tableId: String, cancellation: AndroidHttpCancellation? = null): AndroidClosedTable
    public suspend fun playerActions(playerId: String, cancellation: AndroidHttpCancellation? = null): AndroidPlayerInvitationActions
    /**
     * Unlike the notification repository, this has no default body, so every implementation must
     * supply one.
     */
    public fun cancelPending()
}
