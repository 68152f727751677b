/*
 * Validates the payload of each voting action and forwards it to SportsMafiaVotingReducer or
 * SportsMafiaVotingAttributionRules, wrapping the result as a SportsMafiaGameReduction. Small
 * inline helpers check that only the fields a kind uses are set and that the required ones are
 * present. Any extra or missing field gives null, and so does a null result from the underlying
 * reducer. Edits that only change the snapshot carry no effects. Phase-moving actions go through
 * outcome, which adds a timer or night effect and keeps the voting outcome on the reduction.
 */
package app.velvilin.shared

object SportsMafiaVotingActionReducer {
  /**
   * Returns null for any kind this object does not handle and for any malformed payload.
   */
  fun reduce(
    game: SportsMafiaGameSnapshot,
    action: SportsMafiaGameAction,
  ): SportsMafiaGameReduction? = when (action.kind) {
    SportsMafiaGameActionKind.ToggleNominee -> playerAction(action) { playerId ->
      snapshot(SportsMafiaVotingReducer.toggleNominee(game, playerId))
    }
    SportsMafiaGameActionKind.UpdateVotingNominees -> playerListAction(action) { nominees ->
      snapshot(SportsMafiaVotingReducer.updateVotingNominees(game, nominees))
    }
    SportsMafiaGameActionKind.UpdateRevoteNominees -> playerListAction(action) { nominees ->
      snapshot(SportsMafiaVotingReducer.updateRevoteNominees(game, nominees))
    }
    SportsMafiaGameActionKind.AdjustVoteCount -> playerValueAction(action) { nomineeId, delta ->
      snapshot(SportsMafiaVotingReducer.adjustVoteCount(game, nomineeId, delta))
    }
    SportsMafiaGameActionKind.SetVoteCount -> playerValueAction(action) { nomineeId, count ->
      snapshot(SportsMafiaVotingReducer.setVoteCount(game, nomineeId, count))
    }
    // Handled separately because one playerIds list carries both the nominee and the voters.
    SportsMafiaGameActionKind.SetVotingVotersForNominee -> SportsMafiaVotingActionReducer.setVotingVotersForNominee(game, action)
    SportsMafiaGameActionKind.ResetVoteCounts -> action.noPayload {
      snapshot(SportsMafiaVotingReducer.resetVoteCounts(game))
    }
    SportsMafiaGameActionKind.SetAllOutVoteCount -> valueAction(action) { count ->
      snapshot(SportsMafiaVotingReducer.setAllOutVoteCount(game, count))
    }
    SportsMafiaGameActionKind.FinishDayDiscussion -> action.noPayload {
      outcome(SportsMafiaVotingReducer.finishDayDiscussion(game))
    }
    SportsMafiaGameActionKind.ConfirmVoting -> action.noPayload {
      outcome(SportsMafiaVotingReducer.confirmVoting(game))
    }
    SportsMafiaGameActionKind.StartSplitSpeeches -> action.noPayload {
      outcome(SportsMafiaVotingReducer.startSplitSpeeches(game))
    }
    SportsMafiaGameActionKind.AdvanceSplitSpeech -> action.noPayload {
      outcome(SportsMafiaVotingReducer.advanceSplitSpeech(game))
    }
    SportsMafiaGameActionKind.StartFinalSpeech -> SportsMafiaVotingActionReducer.startFinalSpeech(game, action)
    else -> null
  }

  private fun startFinalSpeech(
    game: SportsMafiaGameSnapshot,
    action: SportsMafiaGameAction,
  ): SportsMafiaGameReduction? {
    // Needs a non-empty playerIds queue, a phase and a flag, with playerId, role and value all
    // unset. For example, playerIds [a, b] with phase and flag set passes, while an empty list
    // returns null.
    if (
      action.playerId != null ||
      action.role != null ||
      action.value != null
    ) return null
    val queue = action.playerIds?.takeIf { it.isNotEmpty() } ?: return null
    val discussionPhase = action.phase ?: return null
    val allOutIntro = action.flag ?: return null
    return outcome(
      SportsMafiaVotingReducer.startFinalSpeech(
        game,
        queue,
        discussionPhase,
        allOutIntro,
      ),
    )
  }

  private fun setVotingVotersForNominee(
    game: SportsMafiaGameSnapshot,
    action: SportsMafiaGameAction,
  ): SportsMafiaGameReduction? {
    if (
      action.playerId != null ||
      action.role != null ||
      action.value != null ||
      action.phase != null ||
      action.flag != null
    ) return null
    // The first id is the nominee, the rest are the voters.
    val queue = action.playerIds?.takeIf { it.isNotEmpty() } ?: return null
    // For playerIds [n, v1, v2], n is the nominee and [v1, v2] are the voters; a one-element list
    // sets an empty voter list.
    val nominee = queue.first()
    return snapshot(
      SportsMafiaVotingAttributionRules.setVotersForNominee(game, nominee, queue.drop(1)),
    )
  }

  /**
   * A null outcome from the voting reducer becomes a null reduction. Otherwise the outcome's
   * snapshot becomes the new game, and its kind picks the effects.
   */
  private fun outcome(outcome: SportsMafiaVotingOutcome?): SportsMafiaGameReduction? {
    val checkedOutcome = outcome ?: return null
    val effect = when (checkedOutcome.kind) {
      SportsMafiaVotingOutcomeKind.MoveToNight -> {
        listOf(gameEffect(SportsMafiaGameEffectKind.MoveToNight))
      }
      // These phase starts only reset the timers.
      SportsMafiaVotingOutcomeKind.StartVoting,
      SportsMafiaVotingOutcomeKind.StartFinalSpeech,
      SportsMafiaVotingOutcomeKind.StartFinalSpeechQueue,
      -> listOf(gameEffect(SportsMafiaGameEffectKind.ResetTimers))
      // Each split speech gets a fresh, running 30-second speech timer.
      SportsMafiaVotingOutcomeKind.StartSplitSpeeches,
      SportsMafiaVotingOutcomeKind.AdvanceSplitSpeech,
      -> {
        listOf(
          gameEffect(
            SportsMafiaGameEffectKind.ReplaceSpeechTimer,
            durationSeconds = 30.0,
            isPaused = false,
          ),
        )
      }
      // These kinds set the speech timer to zero seconds.
      SportsMafiaVotingOutcomeKind.StartAllOutVote,
      SportsMafiaVotingOutcomeKind.FinishSplitSpeeches,
      -> {
        listOf(
          gameEffect(
            SportsMafiaGameEffectKind.ReplaceSpeechTimer,
            durationSeconds = 0.0,
            isPaused = false,
          ),
        )
      }
    }
    return SportsMafiaGameReduction(
      game = checkedOutcome.game,
      effects = effect,
      voting = checkedOutcome,
    )
  }

  /**
   * Wraps the snapshot without passing any effect; a null snapshot from the underlying reducer
   * becomes a null reduction.
   */
  private fun snapshot(game: SportsMafiaGameSnapshot?): SportsMafiaGameReduction? =
    game?.gameReduction()

  /**
   * Requires playerId only; every other payload field must be null.
   */
  private inline fun playerAction(
    action: SportsMafiaGameAction,
    mutation: (String) -> SportsMafiaGameReduction?,
  ): SportsMafiaGameReduction? {
    if (
      action.role != null ||
      action.value != null ||
      action.playerIds != null ||
      action.phase != null ||
      action.flag != null
    ) return null
    val playerId = action.playerId ?: return null
    return mutation(playerId)
  }

  /**
   * Requires playerIds only. An empty list is passed through here, unlike in startFinalSpeech and
   * setVotingVotersForNominee, which reject it.
   */
  private inline fun playerListAction(
    action: SportsMafiaGameAction,
    mutation: (List<String>) -> SportsMafiaGameReduction?,
  ): SportsMafiaGameReduction? {
    if (
      action.playerId != null ||
      action.role != null ||
      action.value != null ||
      action.phase != null ||
      action.flag != null
    ) return null
    val playerIds = action.playerIds ?: return null
    return mutation(playerIds)
  }

  /**
   * Requires both playerId and value. The value is used as a delta or as an absolute count,
   * depending on the kind.
   */
  private inline fun playerValueAction(
    action: SportsMafiaGameAction,
    mutation: (String, Int) -> SportsMafiaGameReduction?,
  ): SportsMafiaGameReduction? {
    if (
      action.role != null ||
      action.playerIds != null ||
      action.phase != null ||
      action.flag != null
    ) return null
    val playerId = action.playerId ?: return null
    val value = action.value ?: return null
    return mutation(playerId, value)
  }

  /**
   * Requires value only; every other payload field must be null.
   */
  private inline fun valueAction(
    action: SportsMafiaGameAction,
    mutation: (Int) -> SportsMafiaGameReduction?,
  ): SportsMafiaGameReduction? {
    if (
      action.playerId != null ||
      action.role != null ||
      action.playerIds != null ||
      action.phase != null ||
      action.flag != null
    ) return null
    val value = action.value ?: return null
    return mutation(value)
  }

  /**
   * Runs the mutation only when hasNoPayload() is true; otherwise returns null.
   */
  private inline fun SportsMafiaGameAction.noPayload(
    mutation: () -> SportsMafiaGameReduction?,
  ): SportsMafiaGameReduction? = if (hasNoPayload()) mutation() else null
}
