/*
 * Immutable snapshot of one closed table as seen by the current viewer, with organizer,
 * participants and the viewer's own invitation state.
 */
package app.velvilin.android.network

/**
 * Counts are stored independently of the participants list, so nothing here keeps them in step.
 */
data class AndroidClosedTable(
    val id: String,
    val clubId: String,
    val clubName: String,
    val city: String?,
    val title: String,
    val scheduledAt: String,
    val notes: String,
    val clubStatus: String,
    val capacity: Int,
    val confirmedCount: Int,
    val cancelledAt: String?,
    val organizer: AndroidClosedTableProfile,
    val participants: List<AndroidClosedTableParticipant>,
    val viewerRelation: String,
    val viewerInvitationId: String?,
    val viewerResponseStatus: String?,
)

/** A player named in a closed-table request; id is blank for a player without a known account. */
data class AndroidClosedPlayer(val id: String, val nickname: String)
