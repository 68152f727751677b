/*
 * Applies foul, technical-foul and compensated-speech changes to a game snapshot and reports what
 * the caller must do next. Each public entry looks up the player by id and returns null when the
 * player is absent or, for some entries, when the change is refused. It then computes the new
 * count through the rule objects, copies the player into a new player list and passes the result
 * to outcome. outcome derives the phase-dependent flags from the disqualification result. The
 * input snapshot is not changed in place, so callers must continue with the returned game.
 */
package app.velvilin.shared

object SportsMafiaDisciplineReducer {
    /**
     * A null foul count is treated as zero. becameDisqualified is true only if the player was
     * alive before, so an already-dead player reaching the limit gets shouldDisqualifyPlayer
     * without a new-disqualification flag.
     */
    fun adjustFoul(game: SportsMafiaGameSnapshot, playerId: String, delta: Int): SportsMafiaDisciplineOutcome? {
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        val next = SportsMafiaFoulRules.updatedFoulCount(player.fouls ?: 0, delta)
        val disqualified = SportsMafiaFoulRules.isDisqualifiedByFouls(next)
        // Below three fouls the consumed three-foul penalty is released; an empty map becomes null.
        val consumed = if (next < 3) {
            game.consumedThreeFoulPenaltyByPlayerId?.minus(playerId)?.takeIf { it.isNotEmpty() }
        } else {
            game.consumedThreeFoulPenaltyByPlayerId
        }
        val updated = player.copy(isAlive = if (disqualified) false else player.isAlive, fouls = next)
        return outcome(
            game = game.copy(players = game.players.replacing(updated), consumedThreeFoulPenaltyByPlayerId = consumed),
            playerId = playerId,
            delta = delta,
            updatedCount = next,
            disqualified = disqualified,
            becameDisqualified = disqualified && player.isAlive,
            skipReason = "foulDisqualification"
        )
    }

    /**
     * This follows the same steps as adjustFoul but works on technicalFouls and leaves the
     * consumed three-foul penalty map as it is.
     */
    fun adjustTechnicalFoul(game: SportsMafiaGameSnapshot, playerId: String, delta: Int): SportsMafiaDisciplineOutcome? {
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        val next = SportsMafiaFoulRules.updatedTechnicalFoulCount(player.technicalFouls ?: 0, delta)
        val disqualified = SportsMafiaFoulRules.isDisqualifiedByTechnicalFouls(next)
        val updated = player.copy(isAlive = if (disqualified) false else player.isAlive, technicalFouls = next)
        return outcome(
            game = game.copy(players = game.players.replacing(updated)),
            playerId = playerId,
            delta = delta,
            updatedCount = next,
            disqualified = disqualified,
            becameDisqualified = disqualified && player.isAlive,
            skipReason = "technicalDisqualification"
        )
    }

    /**
     * The small and big variants share one limit on their combined total, which
     * adjustPenaltyTechnicalFoul checks.
     */
    fun adjustSmallTechnicalFoul(game: SportsMafiaGameSnapshot, playerId: String, delta: Int): SportsMafiaDisciplineOutcome? =
        adjustPenaltyTechnicalFoul(game, playerId, delta, isSmall = true)

    fun adjustBigTechnicalFoul(game: SportsMafiaGameSnapshot, playerId: String, delta: Int): SportsMafiaDisciplineOutcome? =
        adjustPenaltyTechnicalFoul(game, playerId, delta, isSmall = false)

    /**
     * Raises fouls by the step the protocol chooses rather than by a caller delta. It returns null
     * when the protocol refuses at the current count, and it never disqualifies or changes
     * isAlive, even across a threshold.
     */
    fun addCompensatedSpeechTime(game: SportsMafiaGameSnapshot, playerId: String): SportsMafiaDisciplineOutcome? {
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        val previous = SportsMafiaFoulRules.foulCount(player.fouls ?: 0)
        if (!SportsMafiaProtocolRules.canAddCompensatedSpeechTime(previous)) return null
        val next = SportsMafiaProtocolRules.compensatedSpeechFoulCount(previous)
        val updated = player.copy(fouls = next)
        // Deferral applies only to the selected speaker during day discussion who crosses from
        // below three to three or more. For example, 2 to 3 defers, while 3 to 4 or a player who
        // is not speaking does not.
        val shouldDefer = game.currentPhase == SportsMafiaPhase.DayDiscussion &&
            game.selectedSpeakerId == playerId &&
            previous < 3 &&
            next >= 3
        return outcome(
            game = game.copy(players = game.players.replacing(updated)),
            playerId = playerId,
            delta = next - previous,
            updatedCount = next,
            disqualified = false,
            becameDisqualified = false,
            skipReason = null,
            shouldDeferThreeFoulPenalty = shouldDefer,
            compensatedSpeechSeconds = 30.0
        )
    }

    private fun adjustPenaltyTechnicalFoul(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        delta: Int,
        isSmall: Boolean
    ): SportsMafiaDisciplineOutcome? {
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        val before = penaltyTechnicalTotal(player)
        // Increases are refused once small plus big already reach 2. Decreases are always allowed.
        if (delta > 0 && before >= 2) return null
        val updatedCount = if (isSmall) {
            SportsMafiaFoulRules.updatedPenaltyTechnicalFoulCount(player.smallTechnicalFouls ?: 0, delta)
        } else {
            SportsMafiaFoulRules.updatedPenaltyTechnicalFoulCount(player.bigTechnicalFouls ?: 0, delta)
        }
        val updated = if (isSmall) {
            player.copy(smallTechnicalFouls = updatedCount)
        } else {
            player.copy(bigTechnicalFouls = updatedCount)
        }
        val after = penaltyTechnicalTotal(updated)
        // Only the crossing counts: small 1 plus a big +1 gives before 1 and after 2, which
        // disqualifies. Lowering the total below 2 later leaves isAlive unchanged.
        val becameDisqualified = before < 2 && after >= 2
        return outcome(
            game = game.copy(players = game.players.replacing(updated.copy(isAlive = if (becameDisqualified) false else updated.isAlive))),
            playerId = playerId,
            delta = delta,
            updatedCount = updatedCount,
            disqualified = becameDisqualified,
            becameDisqualified = becameDisqualified,
            skipReason = "technicalDisqualification"
        )
    }

    private fun outcome(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        delta: Int,
        updatedCount: Int,
        disqualified: Boolean,
        becameDisqualified: Boolean,
        skipReason: String?,
        shouldDeferThreeFoulPenalty: Boolean = false,
        compensatedSpeechSeconds: Double = 0.0
    ) = SportsMafiaDisciplineOutcome(
        game = game,
        playerId = playerId,
        delta = delta,
        updatedCount = updatedCount,
        shouldDisqualifyPlayer = disqualified,
        didBecomeDisqualified = becameDisqualified,
        shouldCancelVoting = disqualified && game.currentPhase == SportsMafiaPhase.Voting,
        dayVotingSkipReason = if (disqualified && game.currentPhase == SportsMafiaPhase.DayDiscussion) skipReason else null,
        shouldDeferThreeFoulPenalty = shouldDeferThreeFoulPenalty,
        compensatedSpeechSeconds = compensatedSpeechSeconds
    )

    /**
     * Each count goes through penaltyTechnicalFoulCount before the two are summed, with null
     * counting as zero.
     */
    private fun penaltyTechnicalTotal(player: SportsMafiaPlayerSnapshot): Int =
        SportsMafiaFoulRules.penaltyTechnicalFoulCount(player.smallTechnicalFouls ?: 0) +
            SportsMafiaFoulRules.penaltyTechnicalFoulCount(player.bigTechnicalFouls ?: 0)

    /**
     * Keeps order and replaces every entry with a matching id. If no id matches, the contents stay
     * the same.
     */
    private fun List<SportsMafiaPlayerSnapshot>.replacing(player: SportsMafiaPlayerSnapshot): List<SportsMafiaPlayerSnapshot> =
        map { if (it.id == player.id) player else it }
}
