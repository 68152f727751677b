/*
 * One live feed entry: public and optional private text, actor, target, seat and role-visibility
 * flag.
 */
package app.velvilin.android.game

internal data class AndroidJudgeLiveEvent(
    val clientEventId: String,
    val eventType: String,
    val phase: String,
    val actorId: String?,
    val targetId: String?,
    val seatNumber: Int?,
    val publicText: String,
    val privateText: String?,
    val rolesVisible: Boolean,
)
