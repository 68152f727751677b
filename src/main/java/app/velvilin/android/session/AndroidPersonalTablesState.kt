/*
 * Immutable state for closed tables and player invitation actions, whose defaults give an empty,
 * idle value with nothing selected and no error or message.
 */
package app.velvilin.android.session

import app.velvilin.android.network.AndroidClosedTable
import app.velvilin.android.network.AndroidPlayerInvitationActions

data class AndroidPersonalTablesState(
    val tables: List<AndroidClosedTable> = emptyList(),
    val selected: AndroidClosedTable? = null,
    val playerActions: AndroidPlayerInvitationActions? = null,
    val playerActionsPlayerId: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
