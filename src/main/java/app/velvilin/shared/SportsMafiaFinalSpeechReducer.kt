/*
 * Routes the final-speech and best-move actions on a game snapshot to private handlers. Each
 * handler returns null when the action's payload, the phase or the timer state does not allow it,
 * and otherwise a reduction with the next snapshot and any effects. Seat selection for best move
 * is open only while the final speaker, who must also be the best-move player, has a 20-second
 * timer running. Starting that timer empties the selection. Finishing a 60- or 15-second speech
 * does one of three things: it hands over to the next queued speaker, ends the game, or moves to
 * day or night.
 */
package app.velvilin.shared

object SportsMafiaFinalSpeechReducer {
    fun reduce(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
    ): SportsMafiaGameReduction? = when (action.kind) {
        SportsMafiaGameActionKind.AppendBestMoveSeat -> action.valueAction { seatNumber ->
            game.appendBestMoveSeat(seatNumber)?.gameReduction()
        }
        SportsMafiaGameActionKind.RemoveLastBestMoveSeat -> action.noPayload {
            game.removeLastBestMoveSeat()?.gameReduction()
        }
        SportsMafiaGameActionKind.ClearBestMoveSeats -> action.noPayload {
            game.clearBestMoveSeats()?.gameReduction()
        }
        SportsMafiaGameActionKind.StartBestMoveTimer -> action.playerAction { playerId ->
            game.startTimer(playerId, TimerKind.BestMove)
        }
        SportsMafiaGameActionKind.StartLeavingMinuteTimer -> action.playerAction { playerId ->
            game.startTimer(playerId, TimerKind.LeavingMinute)
        }
        SportsMafiaGameActionKind.StartFinalSpeechProtocolTimer -> action.playerAction { playerId ->
            game.startTimer(playerId, TimerKind.Protocol)
        }
        SportsMafiaGameActionKind.FinishFinalSpeech -> action.noPayload {
            game.finishFinalSpeech()
        }
        else -> null
    }

    private fun SportsMafiaGameSnapshot.appendBestMoveSeat(
        seatNumber: Int,
    ): SportsMafiaGameSnapshot? {
        // Seats can be appended only while a best-move player is set.
        if (bestMovePlayerId == null) return null
        val finalSpeechSeatNumber = players
            .firstOrNull { it.id == finalSpeechPlayerId }
            ?.seatNumber
        val activeSeats = bestMoveSeatNumbers.orEmpty()
        // The first argument repeats the isBestMoveSelectionActive check.
        // isLeavingPlayerSeat is true when the chosen seat belongs to the final speaker.
        val canAppend = SportsMafiaProtocolRules.canAppendBestMoveSeat(
            isBestMoveSelectionActive = isFinalSpeechTimerStarted == true &&
                speechDuration == 20.0 &&
                bestMovePlayerId == finalSpeechPlayerId,
            selectedSeatCount = activeSeats.size,
            isLeavingPlayerSeat = finalSpeechSeatNumber == seatNumber,
        )
        if (!canAppend) return null
        // Seats are appended at the end, so [3, 7] plus 5 becomes [3, 7, 5]. This ordering is what
        // lets removeLastBestMoveSeat undo the most recent pick.
        return SportsMafiaBestMoveRules.updateActiveSeats(this, activeSeats + seatNumber)
    }

    private fun SportsMafiaGameSnapshot.removeLastBestMoveSeat(): SportsMafiaGameSnapshot? {
        if (!isBestMoveSelectionActive()) return null
        val activeSeats = bestMoveSeatNumbers.orEmpty()
        if (!SportsMafiaProtocolRules.canRemoveLastBestMoveSeat(activeSeats.size)) return null
        // Dropping the last element undoes the latest append: [3, 7, 5] becomes [3, 7].
        return SportsMafiaBestMoveRules.updateActiveSeats(this, activeSeats.dropLast(1))
    }

    private fun SportsMafiaGameSnapshot.clearBestMoveSeats(): SportsMafiaGameSnapshot? {
        if (!isBestMoveSelectionActive()) return null
        return SportsMafiaBestMoveRules.updateActiveSeats(this, emptyList())
    }

    private fun SportsMafiaGameSnapshot.startTimer(
        playerId: String,
        kind: TimerKind,
    ): SportsMafiaGameReduction? {
        // Only the current final speaker can start their own timer, and only during ProtocolPhase.
        if (currentPhase != SportsMafiaPhase.ProtocolPhase || finalSpeechPlayerId != playerId) {
            return null
        }
        // Timer lengths in seconds: best move 20, leaving minute 60, protocol 15.
        val duration = when (kind) {
            TimerKind.BestMove -> {
                // Only the player who holds best move can start the best-move timer.
                if (bestMovePlayerId != playerId) return null
                20.0
            }
            TimerKind.LeavingMinute -> {
                // The best-move holder gets the leaving minute only after canConfirmBestMove
                // accepts their seat count. Other final speakers skip this check.
                if (
                    bestMovePlayerId == playerId &&
                    !SportsMafiaProtocolRules.canConfirmBestMove(
                        bestMoveSeatNumbers.orEmpty().size,
                    )
                ) return null
                60.0
            }
            TimerKind.Protocol -> 15.0
        }
        val nextGame = copy(
            speechDuration = duration,
            isFinalSpeechTimerStarted = true,
            bestMoveSeatNumbers = if (kind == TimerKind.BestMove) {
                emptyList()
            } else {
                bestMoveSeatNumbers
            },
        )
        // The effect carries the new duration, which replaces the running speech timer.
        return nextGame.gameReduction(
            gameEffect(SportsMafiaGameEffectKind.ReplaceSpeechTimer, durationSeconds = duration, isPaused = false),
        )
    }

    private fun SportsMafiaGameSnapshot.finishFinalSpeech(): SportsMafiaGameReduction? {
        // Because && binds tighter than ||, this rejects a speech when the phase is wrong, when no
        // timer has started, or when the duration is neither 60 nor 15. A running 20-second
        // best-move timer therefore cannot finish the speech directly.
        if (
            currentPhase != SportsMafiaPhase.ProtocolPhase ||
            isFinalSpeechTimerStarted != true ||
            speechDuration != 60.0 && speechDuration != 15.0
        ) return null
        // The head of the queue speaks next. It is dropped from the queue before the speech
        // starts, so it is not picked twice.
        val speakerId = finalSpeechQueueIds?.firstOrNull()
        if (speakerId != null) {
            val queuedGame = copy(
                finalSpeechQueueIds = finalSpeechQueueIds.orEmpty().drop(1),
            )
            val resolution = SportsMafiaVotingReducer.startFinalSpeech(
                game = queuedGame,
                playerIds = listOf(speakerId),
                nextPhase = phaseAfterFinalSpeech ?: SportsMafiaPhase.Night,
                grantsBestMove = false,
            ) ?: return null
            return SportsMafiaGameReduction(
                game = resolution.game,
                effects = listOf(gameEffect(SportsMafiaGameEffectKind.ResetTimers)),
                voting = resolution,
            )
        }
        // Once the queue is empty, the game is checked for a result before any phase change.
        val resolvedGame = SportsMafiaJudgeSnapshotRules.resolveGameIfNeeded(this)
        if (resolvedGame != null) {
            return resolvedGame.gameReduction(
                gameEffect(SportsMafiaGameEffectKind.GameFinished),
                gameEffect(SportsMafiaGameEffectKind.ResetTimers),
            )
        }
        // Any phaseAfterFinalSpeech other than DayDiscussion, including null, moves the game to
        // night.
        return gameReduction(
            gameEffect(
                if (phaseAfterFinalSpeech == SportsMafiaPhase.DayDiscussion) {
                    SportsMafiaGameEffectKind.MoveToDay
                } else {
                    SportsMafiaGameEffectKind.MoveToNight
                },
            ),
        )
    }

    /**
     * This guard is shared by remove and clear; append checks the same three conditions inline.
     */
    private fun SportsMafiaGameSnapshot.isBestMoveSelectionActive(): Boolean =
        bestMovePlayerId == finalSpeechPlayerId &&
            isFinalSpeechTimerStarted == true &&
            speechDuration == 20.0

    private inline fun SportsMafiaGameAction.valueAction(
        mutation: (Int) -> SportsMafiaGameReduction?,
    ): SportsMafiaGameReduction? {
        // A value action is rejected if any other payload field is set.
        if (
            playerId != null ||
            role != null ||
            playerIds != null ||
            phase != null ||
            flag != null
        ) return null
        // A missing value returns null without running the mutation.
        return mutation(value ?: return null)
    }

    private inline fun SportsMafiaGameAction.playerAction(
        mutation: (String) -> SportsMafiaGameReduction?,
    ): SportsMafiaGameReduction? {
        if (
            role != null ||
            value != null ||
            playerIds != null ||
            phase != null ||
            flag != null
        ) return null
        // A missing playerId returns null without running the mutation.
        return mutation(playerId ?: return null)
    }

    private inline fun SportsMafiaGameAction.noPayload(
        mutation: () -> SportsMafiaGameReduction?,
    ): SportsMafiaGameReduction? = if (hasNoPayload()) mutation() else null

    /**
     * Each kind maps to a fixed duration in startTimer.
     */
    private enum class TimerKind { BestMove, LeavingMinute, Protocol }
}
