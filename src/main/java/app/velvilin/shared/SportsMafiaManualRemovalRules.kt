/*
 * Removes a living player by judge decision and gives back the new snapshot together with the side
 * effects the caller has to run. The player is marked dead, and the snapshot then goes through
 * voting cancellation, the day-discussion speaker handover and the win check, in that order. Each
 * step works on the output of the one before it. The effects are chosen from the result of the win
 * check and from the phase as it was before the removal.
 */
package app.velvilin.shared

internal object SportsMafiaManualRemovalRules {
    fun remove(game: SportsMafiaGameSnapshot, playerId: String): SportsMafiaGameReduction? {
        // Returns null before roles are dealt and after the game ends, so those phases get no
        // snapshot and no effects.
        if (
            game.currentPhase == SportsMafiaPhase.Result ||
            game.currentPhase == SportsMafiaPhase.Setup ||
            game.currentPhase == SportsMafiaPhase.RoleAssignment
        ) return null

        // An unknown id or a player who is already dead returns null, so repeating a removal does
        // nothing.
        val player = game.players.firstOrNull { it.id == playerId && it.isAlive } ?: return null
        val updatedGame = game.copy(
            players = game.players.map { existing ->
                if (existing.id == player.id) {
                    existing.copy(
                        isAlive = false
                    )
                } else {
                    existing
                }
            }
        )
        // The same reason string goes to both the cancellation record and the day skip reason.
        val cancellationReason = "manualRemoval"
        val gameAfterCancellation = SportsMafiaVotingCancellationRules.recordRemoval(updatedGame, cancellationReason)
        val gameAfterDayState = SportsMafiaJudgeSnapshotRules.markDayVotingSkipped(
            game = gameAfterCancellation,
            reason = cancellationReason,
            removedPlayerId = player.id
        )
        val resolvedGame = SportsMafiaJudgeSnapshotRules.resolveGameIfNeeded(gameAfterDayState)
        val nextGame = resolvedGame ?: gameAfterDayState
        val effects = buildList {
            when {
                resolvedGame != null -> {
                    add(gameEffect(SportsMafiaGameEffectKind.GameFinished))
                    add(gameEffect(SportsMafiaGameEffectKind.ResetTimers))
                }

                // This checks the phase from before the removal, since the win check may already
                // have moved the copy to Result.
                game.currentPhase == SportsMafiaPhase.Voting -> {
                    add(gameEffect(SportsMafiaGameEffectKind.MoveToNight))
                }

                else -> {
                    // Compares the original snapshot with the one after the handover, so the
                    // effects reflect a speaker change caused by the removal.
                    addAll(SportsMafiaSpeakerActionReducer.selectionChangeEffects(game, gameAfterDayState))
                }
            }
        }
        return SportsMafiaGameReduction(nextGame, effects)
    }
}
