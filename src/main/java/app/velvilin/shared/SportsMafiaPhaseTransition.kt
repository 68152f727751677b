/*
 * Describes a move to a new phase: the phase, its timer lengths, and which pieces of game state to
 * reset or clear.
 */
package app.velvilin.shared

/**
 * All thirteen fields are read-only, and data-class equality compares every one.
 */
data class SportsMafiaPhaseTransition(
    val phase: SportsMafiaPhase,
    val phaseDuration: Double,
    val speechDuration: Double,
    val resetRoleAssignmentSeat: Boolean,
    val resetSelectedSpeaker: Boolean,
    val resetCurrentDayOpeningSeat: Boolean,
    val resetNominationState: Boolean,
    val resetVotingState: Boolean,
    val resetDayElimination: Boolean,
    val resetProtocolState: Boolean,
    val resetBestMoveState: Boolean,
    val resetNightState: Boolean,
    val clearWinningTeam: Boolean,
)
