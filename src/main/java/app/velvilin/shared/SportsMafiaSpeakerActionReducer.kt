/*
 * Turns speaker-selection requests into a new game snapshot plus a speech-timer effect, and also
 * derives that effect from a before/after snapshot pair. selectionChangeEffects replays a changed
 * selection through reduce against the after snapshot, so both paths follow the same rules. reduce
 * returns null for any action it rejects.
 */
package app.velvilin.shared

object SportsMafiaSpeakerActionReducer {
  fun selectionChangeEffects(
    before: SportsMafiaGameSnapshot,
    after: SportsMafiaGameSnapshot,
  ): List<SportsMafiaGameEffect> {
    // Effects come only when both snapshots are in DayDiscussion and the selected speaker differs.
    if (before.currentPhase != SportsMafiaPhase.DayDiscussion || after.currentPhase != SportsMafiaPhase.DayDiscussion) return emptyList()
    if (before.selectedSpeakerId == after.selectedSpeakerId) return emptyList()
    // A new id is replayed as SetSpeaker and a cleared one as ClearSpeaker; if reduce rejects it,
    // for example because the player is dead, the result is an empty list.
    return reduce(
      after,
      after.selectedSpeakerId?.let {
        SportsMafiaGameAction(SportsMafiaGameActionKind.SetSpeaker, it)
      } ?: SportsMafiaGameAction(SportsMafiaGameActionKind.ClearSpeaker),
    )?.effects ?: emptyList()
  }

  fun reduce(
    game: SportsMafiaGameSnapshot,
    action: SportsMafiaGameAction,
  ): SportsMafiaGameReduction? {
    // SetSpeaker needs a playerId. ClearSpeaker must carry no payload and yields a null id. Any
    // other kind is rejected.
    val playerId = when (action.kind) {
    SportsMafiaGameActionKind.SetSpeaker -> {
      action.playerId ?: return null
    }
    SportsMafiaGameActionKind.ClearSpeaker -> {
      if (!action.hasNoPayload()) return null
      null
    }
    else -> return null
  }
    if (action.kind == SportsMafiaGameActionKind.SetSpeaker &&
      (
        action.role != null ||
          action.value != null ||
          action.playerIds != null ||
          action.phase != null ||
          action.flag != null
        )
    ) return null
    val normalDiscussion = game.currentPhase == SportsMafiaPhase.DayDiscussion
    // During voting, speakers can only be chosen among split-speech nominees.
    val splitSpeech = game.currentPhase == SportsMafiaPhase.Voting &&
      !game.splitSpeechNomineeIds.isNullOrEmpty()
    // No speaker change is allowed outside these two cases.
    if (!normalDiscussion && !splitSpeech) return null
    val player = playerId?.let { candidateId ->
      game.players.firstOrNull { it.id == candidateId }
    }
    // A named speaker must be a living player, and during split speech also a nominee; an id with
    // no matching player counts as not alive.
    if (playerId != null) {
      if (player?.isAlive != true) return null
      if (splitSpeech && playerId !in game.splitSpeechNomineeIds.orEmpty()) return null
    }
    // A chosen player's time comes from SportsMafiaSpeechRules, using their fouls (0 when unset)
    // and whether their three-foul penalty was consumed; clearing keeps the base speechDuration.
    val nextDuration = player?.let {
      SportsMafiaSpeechRules.configuredSpeechDuration(
        baseDuration = game.speechDuration,
        isDayDiscussion = normalDiscussion,
        fouls = it.fouls ?: 0,
        threeFoulPenaltyConsumed = game.consumedThreeFoulPenaltyByPlayerId?.get(it.id) == true,
      )
    } ?: game.speechDuration
    // The timer is paused only when the speaker is cleared.
    return game.copy(selectedSpeakerId = playerId).gameReduction(
      gameEffect(
        SportsMafiaGameEffectKind.ReplaceSpeechTimer,
        durationSeconds = nextDuration,
        isPaused = playerId == null,
      ),
    )
  }
}
