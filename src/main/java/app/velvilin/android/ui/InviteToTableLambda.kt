/*
 * Invites a player to a closed table by forwarding the table's id and the player id to the store.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClosedTable
import app.velvilin.android.session.AndroidPersonalTablesStore

private suspend fun inviteToTable(store: AndroidPersonalTablesStore, candidate: AndroidClosedTable, invitePlayerId: String) {
    store.invite(candidate.id, invitePlayerId)
}
