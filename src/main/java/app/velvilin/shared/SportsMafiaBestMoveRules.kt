/*
 * Keeps best-move records of a sports mafia game on immutable snapshots. entries merges the stored
 * per-player seat map with the active bestMovePlayerId. startFinalSpeech decides whether the first
 * speaker earns a best move and raises the first-day exit count, while updateActiveSeats stores
 * the chosen seats. Both go through checkpoint, so a missing judge rules state is rebuilt from the
 * snapshot before it is copied.
 */
package app.velvilin.shared

object SportsMafiaBestMoveRules {
    fun entries(game: SportsMafiaGameSnapshot): Map<String, List<Int>> = buildMap {
        game.judgeRulesState?.bestMoveSeatsByPlayerId.orEmpty().forEach { (playerId, seats) ->
            // Stored keys are matched to player ids case-insensitively.
            put(game.players.firstOrNull { it.id.equals(playerId, ignoreCase = true) }?.id ?: playerId, seats)
        }
        // Put last, so the active player's seat list replaces any stored entry under the same id.
        game.bestMovePlayerId?.let { put(it, game.bestMoveSeatNumbers.orEmpty()) }
    }

    fun startFinalSpeech(
        game: SportsMafiaGameSnapshot,
        playerIds: List<String>,
        nextPhase: SportsMafiaPhase,
        grantsBestMove: Boolean,
    ): SportsMafiaGameSnapshot {
        // A null day number counts as day 1.
        val firstDay = (game.gameDayNumber ?: 1) == 1
        // Speeches on day 1 that lead into night add their speakers to firstDayVotingExitCount,
        // except when they follow the protocol phase.
        val firstNightSpeech = firstDay &&
            nextPhase == SportsMafiaPhase.Night &&
            game.currentPhase != SportsMafiaPhase.ProtocolPhase
        val checkpoint = checkpoint(game)
        val firstDayExitCount = checkpoint.firstDayVotingExitCount
            .plus(if (firstNightSpeech) playerIds.size else 0)
        // Two cases qualify: one speaker heading into night on day 1 while exactly 10 players are
        // alive, or a speech on day 1 that moves from night to day discussion.
        val eligible = grantsBestMove && (
            (firstNightSpeech && playerIds.size == 1 && game.players.count { it.isAlive } == 10) ||
                (firstDay && game.currentPhase == SportsMafiaPhase.Night && nextPhase == SportsMafiaPhase.DayDiscussion)
        )
        val existing = entries(game)
        // first() throws on an empty list, so at least one id must be passed.
        val playerId = playerIds.first()
        // A player already in the map is never granted again and keeps their seats.
        val grants = eligible && playerId !in existing
        val updatedEntries = if (grants) existing + (playerId to emptyList()) else existing
        return game.copy(
            bestMovePlayerId = if (grants) playerId else game.bestMovePlayerId,
            bestMoveSeatNumbers = if (grants) emptyList() else game.bestMoveSeatNumbers,
            judgeRulesState = checkpoint.copy(
                bestMoveSeatsByPlayerId = updatedEntries,
                firstDayVotingExitCount = firstDayExitCount,
            ),
        )
    }

    fun updateActiveSeats(game: SportsMafiaGameSnapshot, seats: List<Int>): SportsMafiaGameSnapshot {
        // With no active best-move player the snapshot is returned unchanged.
        val playerId = game.bestMovePlayerId ?: return game
        val updatedEntries = entries(game) + (playerId to seats)
        return game.copy(
            judgeRulesState = checkpoint(game).copy(bestMoveSeatsByPlayerId = updatedEntries),
            bestMoveSeatNumbers = seats,
        )
    }

    // Falls back to a state derived from the snapshot when none is stored.
    internal fun checkpoint(game: SportsMafiaGameSnapshot): SportsMafiaJudgeRulesState =
        game.judgeRulesState ?: SportsMafiaJudgeRulesState(
            bestMoveSeatsByPlayerId = entries(game),
            firstDayVotingExitCount = if ((game.gameDayNumber ?: 1) != 1) 0 else game.players.count { player ->
                !player.isAlive &&
                    (player.fouls ?: 0) < 4 &&
                    (player.technicalFouls ?: 0) < 2 &&
                    (player.smallTechnicalFouls ?: 0) + (player.bigTechnicalFouls ?: 0) < 2 &&
                    player.id != game.nightKillTargetId
            } + if (game.phaseAfterFinalSpeech == SportsMafiaPhase.Night) game.finalSpeechQueueIds.orEmpty().size else 0,
        )
}
