/*
 * Builds ten-seat test games and drives a judge session through them the way the judge coordinator
 * does. `testGame` fills a snapshot in which every optional field starts unset. `Table` wraps a
 * `SportsMafiaJudgeSession`, keeps every snapshot the session hands back, and turns navigation
 * effects into follow-up actions. `dayTable` advances a free-seating game once to start a test in
 * day discussion.
 */
package app.velvilin.shared

/** Seats 8, 9 are Mafia, 10 the Don, 7 the Sheriff; with dealt = false everyone is still a Civilian. */
internal fun testGame(phase: SportsMafiaPhase, dayNumber: Int? = null, dealt: Boolean = true) = SportsMafiaGameSnapshot(
    id = "g1", createdAtEpochSeconds = 0.0, title = "Test",
    players = (1..10).map { seat ->
        val role = when (seat) { 10 -> SportsMafiaRole.Don; 8, 9 -> SportsMafiaRole.Mafia; 7 -> SportsMafiaRole.Sheriff; else -> SportsMafiaRole.Civilian }
        // Player ids are "p" plus the seat number, from p1 to p10, so tests can name a seat
        // directly by id.
        SportsMafiaPlayerSnapshot("p$seat", null, "Player $seat", if (dealt) role else SportsMafiaRole.Civilian, true, seat, 0, 0, 0, 0)
    },
    currentPhase = phase, phaseDuration = SportsMafiaRules.defaultPhaseDuration(phase), speechDuration = 60.0,
    roleAssignmentSeatNumber = null, assignedRoleSeatNumbers = null, selectedSpeakerId = null,
    nextDayOpeningSeatNumber = null, currentDayOpeningSeatNumber = null, nominees = emptyList(), nomineeBySpeakerId = null,
    votingVotesByPlayerId = null, splitSpeechNomineeIds = null, revoteNomineeIds = null, allOutVoteNomineeIds = null,
    allOutVoteCount = null, finalSpeechPlayerId = null, finalSpeechQueueIds = null, phaseAfterFinalSpeech = null,
    isFinalSpeechTimerStarted = null, finalSpeechNotesByPlayerId = null, bestMovePlayerId = null, bestMoveSeatNumbers = null,
    hasDayElimination = null, nightKillTargetId = null, nightMafiaMissed = null, nightDonCheckTargetId = null,
    nightSheriffCheckTargetId = null, winningTeam = null, bonusPointsByPlayerId = null, notes = "", gameDayNumber = dayNumber,
)

/**
 * Drives a judge session the way the judge coordinator does: after each accepted action, the
 * first navigation effect of every reduction is dispatched as the next action (at most four).
 */
internal class Table(start: SportsMafiaGameSnapshot) {
    // Each snapshot the session passes to its callback is appended here, in order.
    val saved = mutableListOf<SportsMafiaGameSnapshot>()
    private val session = SportsMafiaJudgeSession(start) { saved += it }
    // This reads the session on every access, so it always shows the state after the latest
    // dispatch.
    val game get() = session.game

    // first throws NoSuchElementException for an id no player has.
    fun alive(id: String) = game.players.first { it.id == id }.isAlive

    fun act(
        kind: SportsMafiaGameActionKind,
        playerId: String? = null,
        value: Int? = null,
        playerIds: List<String>? = null,
        role: SportsMafiaRole? = null,
    ): SportsMafiaGameReduction? {
        // A refused initial action returns null and dispatches no follow-ups.
        val first = session.dispatch(SportsMafiaGameAction(kind, playerId, role, value, playerIds)) ?: return null
        var reduction: SportsMafiaGameReduction? = first
        // The chain stops early when a follow-up is refused, because the reduction is then null,
        // or when it has no navigation effect. A fifth navigation effect is ignored.
        repeat(4) {
            // Only the first navigation effect of a reduction is followed. Returning from inside
            // repeat leaves act with the initial reduction.
            val effect = reduction?.effects?.firstOrNull { it.kind in navigation } ?: return first
            reduction = session.dispatch(
                when (effect.kind) {
                    SportsMafiaGameEffectKind.MoveToNight -> SportsMafiaGameAction(SportsMafiaGameActionKind.MoveToNight)
                    SportsMafiaGameEffectKind.MoveToDay -> SportsMafiaGameAction(SportsMafiaGameActionKind.MoveToDay)
                    else -> SportsMafiaGameAction(
                        SportsMafiaGameActionKind.StartFinalSpeech,
                        playerIds = listOfNotNull(effect.playerId),
                        phase = SportsMafiaPhase.DayDiscussion,
                        flag = true,
                    )
                },
            )
        }
        // This is reached only when all four follow-ups produced a navigation effect. Callers
        // always get the initial reduction, never a follow-up's.
        return first
    }

    // Only a refused initial action throws. Refused follow-ups pass silently.
    fun ok(
        kind: SportsMafiaGameActionKind,
        playerId: String? = null,
        value: Int? = null,
        playerIds: List<String>? = null,
        role: SportsMafiaRole? = null,
    ): SportsMafiaGameReduction = act(kind, playerId, value, playerIds, role) ?: throw AssertionError("$kind refused")

    private companion object {
        // These are the only effect kinds act turns into actions.
        val navigation = setOf(
            SportsMafiaGameEffectKind.MoveToNight,
            SportsMafiaGameEffectKind.MoveToDay,
            SportsMafiaGameEffectKind.StartFinalSpeech,
        )
    }
}

/** Day discussion of day 2, seat 1 speaking. */
internal fun dayTable() =
    Table(testGame(SportsMafiaPhase.FreeSeating, dayNumber = 2)).also { it.ok(SportsMafiaGameActionKind.AdvancePhase) }
