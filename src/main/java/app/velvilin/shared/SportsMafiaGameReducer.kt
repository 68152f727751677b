/*
 * Pure night-phase and outcome rules over an immutable SportsMafiaGameSnapshot. Each setter checks
 * a SportsMafiaNightRules predicate and returns either a changed copy or null when the action is
 * refused. The kill target and the mafia-missed flag are written together so that only one of them
 * is set. finishNight reads those two fields to choose between a final speech and moving to day.
 * winningTeam passes to SportsMafiaVictoryRules only once mafia roles exist.
 */
package app.velvilin.shared

object SportsMafiaGameReducer {
    fun setNightKillTarget(
        game: SportsMafiaGameSnapshot,
        targetPlayerId: String?,
    ): SportsMafiaGameSnapshot? {
        val isNight = game.currentPhase == SportsMafiaPhase.Night

        // A null target records a mafia miss: the kill target is cleared and nightMafiaMissed
        // becomes true.
        if (targetPlayerId == null) {
            if (!SportsMafiaNightRules.canSetMafiaMissed(isNight = isNight)) return null
            return game.copy(
                nightKillTargetId = null,
                nightMafiaMissed = true,
            )
        }

        // An id that matches no player gives a null target, so isTargetAlive is false and the
        // request is refused the same way as for a dead player.
        val target = game.players.firstOrNull { it.id == targetPlayerId }
        val isTargetAlive = target?.isAlive == true
        if (!SportsMafiaNightRules.canSetKillTarget(isNight = isNight, targetIsAlive = isTargetAlive)) {
            return null
        }

        // Setting a real target resets nightMafiaMissed to false, so an earlier miss is
        // overwritten.
        return game.copy(
            nightKillTargetId = targetPlayerId,
            nightMafiaMissed = false,
        )
    }

    fun setNightDonCheckTarget(
        game: SportsMafiaGameSnapshot,
        targetPlayerId: String?,
    ): SportsMafiaGameSnapshot? {
        return setNightCheckTarget(
            game = game,
            targetPlayerId = targetPlayerId,
            update = { game.copy(nightDonCheckTargetId = it) },
        )
    }

    fun setNightSheriffCheckTarget(
        game: SportsMafiaGameSnapshot,
        targetPlayerId: String?,
    ): SportsMafiaGameSnapshot? {
        return setNightCheckTarget(
            game = game,
            targetPlayerId = targetPlayerId,
            update = { game.copy(nightSheriffCheckTargetId = it) },
        )
    }

    fun finishNight(game: SportsMafiaGameSnapshot): SportsMafiaNightCompletion? {
        val isNight = game.currentPhase == SportsMafiaPhase.Night
        val hasKillTarget = game.nightKillTargetId != null
        val mafiaMissed = game.nightMafiaMissed == true

        // Night can end only with a kill target or a recorded miss, as judged by canFinishNight.
        if (!SportsMafiaNightRules.canFinishNight(
                isNight = isNight,
                hasKillTarget = hasKillTarget,
                mafiaMissed = mafiaMissed,
            )
        ) {
            return null
        }

        // If the stored target id no longer matches any player, target is null and the night moves
        // straight to day.
        val target = game.nightKillTargetId
            ?.let { targetId -> game.players.firstOrNull { it.id == targetId } }

        // Example: the target is found and the rules accept its alive state, so the result is
        // StartFinalSpeech with that player as speaker. A miss gives MoveToDay with no speaker.
        if (target != null &&
            SportsMafiaNightRules.shouldStartFinalSpeechAfterNight(targetIsAlive = target.isAlive)
        ) {
            return SportsMafiaNightCompletion(
                kind = SportsMafiaNightCompletionKind.StartFinalSpeech,
                targetPlayerId = target.id,
            )
        }

        return SportsMafiaNightCompletion(
            kind = SportsMafiaNightCompletionKind.MoveToDay,
            targetPlayerId = null,
        )
    }

    fun winningTeam(game: SportsMafiaGameSnapshot): SportsMafiaWinningTeam? {
        // If no player holds the Mafia or Don role, no victory is evaluated and the result is
        // null.
        val isPlaying = game.players.any {
            it.role == SportsMafiaRole.Mafia || it.role == SportsMafiaRole.Don
        }
        if (!isPlaying) return null

        return SportsMafiaVictoryRules.winningTeam(game.players)
    }

    /**
     * Check targets only need to exist, not to be alive, which differs from the kill target. A
     * null target clears the check.
     */
    private inline fun setNightCheckTarget(
        game: SportsMafiaGameSnapshot,
        targetPlayerId: String?,
        update: (String?) -> SportsMafiaGameSnapshot,
    ): SportsMafiaGameSnapshot? {
        val isNight = game.currentPhase == SportsMafiaPhase.Night
        if (targetPlayerId == null) {
            if (!SportsMafiaNightRules.canClearCheckTarget(isNight = isNight)) return null
        } else {
            val targetExists = game.players.any { it.id == targetPlayerId }
            if (!SportsMafiaNightRules.canSetCheckTarget(
                    isNight = isNight,
                    targetExists = targetExists,
                )
            ) {
                return null
            }
        }

        return update(targetPlayerId)
    }
}
