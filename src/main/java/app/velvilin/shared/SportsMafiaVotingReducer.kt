/*
 * Turns a mafia game snapshot into new snapshots for the nomination and voting part of the day:
 * nominating, entering vote counts, confirming a round, tie speeches, revotes, the all-out vote
 * and the start of final speeches. Every mutator returns a modified copy, or null when the current
 * phase or voting sub-state does not allow the action. Voting moves through mutually exclusive
 * sub-states stored on the snapshot: plain voting, split speeches (splitSpeechNomineeIds), revote
 * (revoteNomineeIds) and all-out vote (allOutVoteNomineeIds). finishDayDiscussion and
 * confirmVoting return a SportsMafiaVotingOutcome, which pairs the next snapshot with a kind, a
 * reason and the affected player ids.
 */
package app.velvilin.shared

/**
 * Stateless; all state lives in the snapshot passed in, so callers must store the returned copy
 * for a change to take effect.
 */
object SportsMafiaVotingReducer {
    /**
     * Nominees who can currently receive votes, keeping their order. Ids that are missing from the
     * player list count as not alive and are dropped.
     */
    fun activeNomineeIds(game: SportsMafiaGameSnapshot): List<String> {
        val playersById = game.players.associateBy { it.id }
        // A running revote replaces the original nominee list.
        val nomineeIds = game.revoteNomineeIds?.takeIf { it.isNotEmpty() } ?: game.nominees
        return nomineeIds.filter { playersById[it]?.isAlive == true }
    }

    /**
     * Always reads the day's nomination list and ignores any revote list, so revote edits are
     * limited to alive players from the original nominations.
     */
    fun originalNomineeIds(game: SportsMafiaGameSnapshot): List<String> {
        val playersById = game.players.associateBy { it.id }
        return game.nominees.filter { playersById[it]?.isAlive == true }
    }

    /**
     * A nominee with no entry, or a null vote map, starts from 0. The stored value is then passed
     * through normalizedVoteCount together with the alive count before it is returned.
     */
    fun voteCount(game: SportsMafiaGameSnapshot, playerId: String): Int {
        return SportsMafiaVotingRules.normalizedVoteCount(
            count = game.votingVotesByPlayerId?.get(playerId) ?: 0,
            alivePlayerCount = alivePlayerCount(game),
        )
    }

    /**
     * Works from nomination order: the votes already spent are the sum for every nominee up to and
     * including this one. Example: nominees [a, b, c] with a=3 and b=2 give 5 used votes for b.
     * The sum runs over game.nominees, not the active list.
     */
    fun remainingVotes(game: SportsMafiaGameSnapshot, playerId: String): Int {
        val nomineeIndex = game.nominees.indexOf(playerId)
        // A player who is not in the nomination list gets the full alive count.
        if (nomineeIndex < 0) {
            return alivePlayerCount(game)
        }
        val usedVotes = game.nominees
            .take(nomineeIndex + 1)
            .sumOf { nomineeId -> voteCount(game, nomineeId) }
        return SportsMafiaVotingRules.remainingVotes(
            alivePlayerCount = alivePlayerCount(game),
            usedVotesThroughNominee = usedVotes,
        )
    }

    /**
     * Returns the nominees who share the highest positive count, but only when two or more share
     * it. Example: a=4, b=4, c=1 gives [a, b]; a=5, b=4 gives an empty list. An all-zero round
     * also gives an empty list.
     */
    fun splitCandidateIds(game: SportsMafiaGameSnapshot): List<String> {
        val activeNominees = activeNomineeIds(game)
        val maxVoteCount = activeNominees.maxOfOrNull { voteCount(game, it) } ?: 0
        if (maxVoteCount <= 0) {
            return emptyList()
        }
        val candidates = activeNominees.filter { voteCount(game, it) == maxVoteCount }
        return candidates.takeIf { it.size > 1 }.orEmpty()
    }

    /**
     * Nominates on behalf of the selected speaker. Calling it again with the same target withdraws
     * that nomination.
     */
    fun toggleNominee(
        game: SportsMafiaGameSnapshot,
        playerId: String,
    ): SportsMafiaGameSnapshot? {
        // Null when it is not day discussion, when no speaker is selected, or when the id is not a
        // known player.
        if (game.currentPhase != SportsMafiaPhase.DayDiscussion) return null
        val speakerId = game.selectedSpeakerId ?: return null
        val target = game.players.find { it.id == playerId } ?: return null
        val currentTarget = game.nomineeBySpeakerId?.get(speakerId)
        val canApply = SportsMafiaNominationRules.canNominate(
            isDayDiscussion = true,
            nomineeIsAlive = target.isAlive,
            speakerHasNomination = currentTarget != null,
            nomineeAlreadyNominated = game.nominees.contains(playerId),
            isCurrentSpeakerNomination = currentTarget == playerId,
        )
        if (!canApply) return null

        val nomineesBySpeaker = (game.nomineeBySpeakerId ?: emptyMap()).toMutableMap()
        // Choosing the speaker's current target again withdraws it from both the per-speaker map
        // and the nominee list.
        return if (currentTarget == playerId) {
            nomineesBySpeaker.remove(speakerId)
            game.copy(
                nominees = game.nominees.filterNot { it == playerId },
                nomineeBySpeakerId = nomineesBySpeaker,
            )
        } else {
            // Otherwise the speaker's map entry is overwritten and the target is appended to the
            // end of the list, which sets its place in the voting order.
            nomineesBySpeaker[speakerId] = playerId
            game.copy(
                nominees = game.nominees + playerId,
                nomineeBySpeakerId = nomineesBySpeaker,
            )
        }
    }

    /**
     * Replaces the nominee list during plain voting only. It is refused while split speeches, a
     * revote or an all-out vote are running.
     */
    fun updateVotingNominees(
        game: SportsMafiaGameSnapshot,
        playerIds: List<String>,
    ): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        if (!game.splitSpeechNomineeIds.isNullOrEmpty()) return null
        if (!game.revoteNomineeIds.isNullOrEmpty()) return null
        if (!game.allOutVoteNomineeIds.isNullOrEmpty()) return null

        val aliveIds = game.players.filter { it.isAlive }.map { it.id }.toSet()
        // Dead or unknown ids in the selection are dropped silently rather than rejected.
        val selectedAliveIds = playerIds.filter { it in aliveIds }
        val currentNomineeIds = game.nominees.filter { it in aliveIds }
        // A selection is rejected if it has duplicates, is empty, is shorter than the current
        // alive nominees, or matches them exactly. The comparison uses list equality, so [b, a]
        // counts as a change from [a, b] and is accepted.
        if (selectedAliveIds.distinct().size != selectedAliveIds.size) return null
        if (selectedAliveIds.isEmpty()) return null
        if (selectedAliveIds.size < currentNomineeIds.size) return null
        if (selectedAliveIds == currentNomineeIds) return null

        // Any change to the candidates clears the counts and voter attribution, so votes must be
        // entered again.
        return game.copy(
            nominees = selectedAliveIds,
            votingVotesByPlayerId = emptyMap(),
            votingVotersByNomineeId = null,
        )
    }

    /**
     * Edits the candidate list only while a revote is running, and never during split speeches.
     */
    fun updateRevoteNominees(
        game: SportsMafiaGameSnapshot,
        playerIds: List<String>,
    ): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        if (!game.splitSpeechNomineeIds.isNullOrEmpty()) return null
        if (game.revoteNomineeIds.isNullOrEmpty()) return null

        val originalNomineeIds = originalNomineeIds(game).toSet()
        // Only alive ids from the original nominations are kept. At least two distinct ids must
        // remain, and the list must differ in order or content from the current revote list.
        val selectedAllowedIds = playerIds.filter { it in originalNomineeIds }
        if (selectedAllowedIds.distinct().size != selectedAllowedIds.size) return null
        if (selectedAllowedIds.size < 2) return null
        if (selectedAllowedIds == game.revoteNomineeIds) return null

        return game.copy(
            votingVotesByPlayerId = emptyMap(),
            revoteNomineeIds = selectedAllowedIds,
            votingVotersByNomineeId = null,
        )
    }

    /**
     * Applies a relative change to one player's count during any voting sub-state. The new value
     * comes from updatedVoteCount with the alive count. The id is not checked against the nominee
     * list.
     */
    fun adjustVoteCount(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        delta: Int,
    ): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        val updatedVotes = (game.votingVotesByPlayerId ?: emptyMap()).toMutableMap()
        updatedVotes[playerId] = SportsMafiaVotingRules.updatedVoteCount(
            current = updatedVotes[playerId] ?: 0,
            delta = delta,
            alivePlayerCount = alivePlayerCount(game),
        )
        // Once a count has been edited by hand, clearNominee drops that nominee's recorded voters.
        return game.copy(
            votingVotesByPlayerId = updatedVotes,
            votingVotersByNomineeId = SportsMafiaVotingAttributionRules.clearNominee(
                game.votingVotersByNomineeId,
                playerId,
            ),
        )
    }

    /**
     * Same as adjustVoteCount but sets an absolute count, which normalizedVoteCount adjusts
     * against the alive count.
     */
    fun setVoteCount(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        count: Int,
    ): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        val updatedVotes = (game.votingVotesByPlayerId ?: emptyMap()).toMutableMap()
        updatedVotes[playerId] = SportsMafiaVotingRules.normalizedVoteCount(
            count = count,
            alivePlayerCount = alivePlayerCount(game),
        )
        return game.copy(
            votingVotesByPlayerId = updatedVotes,
            votingVotersByNomineeId = SportsMafiaVotingAttributionRules.clearNominee(
                game.votingVotersByNomineeId,
                playerId,
            ),
        )
    }

    fun resetVoteCounts(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        // During an all-out vote only the yes count goes back to 0. The candidates and per-nominee
        // data stay as they are.
        if (!game.allOutVoteNomineeIds.isNullOrEmpty()) {
            return game.copy(allOutVoteCount = 0)
        }
        // Otherwise all per-nominee counts and voters are cleared. The nominees themselves are
        // kept.
        return game.copy(
            votingVotesByPlayerId = emptyMap(),
            votingVotersByNomineeId = null,
        )
    }

    /**
     * Null outside an all-out vote. The yes count is normalized against the alive count in the
     * same way as nominee counts.
     */
    fun setAllOutVoteCount(game: SportsMafiaGameSnapshot, count: Int): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        if (game.allOutVoteNomineeIds.isNullOrEmpty()) return null
        return game.copy(
            allOutVoteCount = SportsMafiaVotingRules.normalizedVoteCount(
                count = count,
                alivePlayerCount = alivePlayerCount(game),
            ),
        )
    }

    /**
     * Ends day discussion. The checks run in order and the first match wins: no nominees, voting
     * skipped for the day, first day with one nominee, a single nominee, then a real vote.
     */
    fun finishDayDiscussion(game: SportsMafiaGameSnapshot): SportsMafiaVotingOutcome? {
        if (game.currentPhase != SportsMafiaPhase.DayDiscussion) return null

        val nominees = activeNomineeIds(game)
        // A missing, zero or negative day number is treated as day 1.
        val dayNumber = (game.gameDayNumber ?: 1).coerceAtLeast(1)
        val dayVotingIsSkipped = game.dayVotingSkipReason != null || game.hasDayElimination == true

        // This check comes first, so an empty nomination list always reports NoNominees even on a
        // day where voting is skipped.
        if (nominees.isEmpty()) {
            return outcome(SportsMafiaVotingOutcomeKind.MoveToNight, game, reason = SportsMafiaVotingOutcomeReason.NoNominees)
        }
        if (dayVotingIsSkipped) {
            return outcome(SportsMafiaVotingOutcomeKind.MoveToNight, game, reason = SportsMafiaVotingOutcomeReason.DayVotingSkipped)
        }
        if (SportsMafiaDayVotingRules.shouldSkipFirstDayVotingWithSingleNominee(dayNumber, nominees.size)) {
            return outcome(SportsMafiaVotingOutcomeKind.MoveToNight, game, reason = SportsMafiaVotingOutcomeReason.FirstDaySingleNominee)
        }
        // A lone nominee on later days skips the vote and goes straight to a final speech, and is
        // marked dead in startFinalSpeechOutcome.
        if (SportsMafiaDayVotingRules.shouldSkipVotingWithSingleNominee(nominees.size)) {
            return startFinalSpeechOutcome(
                game = game,
                playerIds = nominees,
                reason = SportsMafiaVotingOutcomeReason.SingleNominee,
            )
        }

        // Vote state is cleared after the transition so the vote always starts empty, whatever
        // reset flags the transition carries. The outcome lists the nominees computed before the
        // transition.
        var nextGame = applyTransition(game, SportsMafiaPhaseReducer.votingTransition())
            .copy(
                votingVotesByPlayerId = emptyMap(),
                votingVotersByNomineeId = null,
            )
        return outcome(SportsMafiaVotingOutcomeKind.StartVoting, nextGame, nominees)
    }

    /**
     * Resolves the current round. It returns null when nothing can be decided yet: every count is
     * zero, or the leader lacks enough support according to canEliminateByVote.
     */
    fun confirmVoting(game: SportsMafiaGameSnapshot): SportsMafiaVotingOutcome? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null

        // An all-out round is decided by the yes count alone and never reaches the per-nominee
        // logic below.
        if (!game.allOutVoteNomineeIds.isNullOrEmpty()) {
            return resolveAllOutVote(game)
        }

        val activeNominees = activeNomineeIds(game)
        if (activeNominees.isEmpty()) {
            return outcome(SportsMafiaVotingOutcomeKind.MoveToNight, game, reason = SportsMafiaVotingOutcomeReason.NoNominees)
        }

        val maxVoteCount = activeNominees.maxOfOrNull { voteCount(game, it) } ?: 0
        if (maxVoteCount <= 0) {
            return null
        }

        val tiedCandidates = activeNominees.filter { voteCount(game, it) == maxVoteCount }
        val votesPerNominee = activeNominees.associateWith { voteCount(game, it) }
        // The round is recorded before the tie check, so both the tie path and the winner path
        // receive the snapshot with the recorded round.
        val nextGame = SportsMafiaVotingAttributionRules.recordConfirmedRound(game, activeNominees, votesPerNominee)
        // A shared maximum goes to resolveTie, which starts split speeches or, on a repeated tie
        // after a revote, an all-out vote.
        if (tiedCandidates.size > 1) {
            return resolveTie(game = nextGame, candidates = tiedCandidates)
        }

        // Counts are read from the pre-record snapshot. Example: a=5, b=2 gives max 5 and total 7,
        // which are checked against the alive count.
        val totalVotes = activeNominees.sumOf { voteCount(game, it) }
        if (!SportsMafiaVotingRules.canEliminateByVote(
                maxVotes = maxVoteCount,
                totalVotes = totalVotes,
                alivePlayerCount = alivePlayerCount(game),
            )
        ) {
            return null
        }

        // At this point tiedCandidates holds exactly one id, the winner.
        return startFinalSpeechOutcome(
            game = nextGame,
            playerIds = tiedCandidates,
            reason = SportsMafiaVotingOutcomeReason.VoteWinner,
            voteCount = maxVoteCount,
        )
    }

    /**
     * Starts split speeches directly from the current counts. It is null when splitCandidateIds
     * finds no tie.
     */
    fun startSplitSpeeches(game: SportsMafiaGameSnapshot): SportsMafiaVotingOutcome? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        val candidates = splitCandidateIds(game)
        if (candidates.isEmpty()) return null
        return splitSpeechOutcome(game, candidates)
    }

    /**
     * Starts a final speech for arbitrary players with the caller's next phase. Dead players are
     * accepted, but every id must exist.
     */
    fun startFinalSpeech(
        game: SportsMafiaGameSnapshot,
        playerIds: List<String>,
        nextPhase: SportsMafiaPhase,
        grantsBestMove: Boolean,
    ): SportsMafiaVotingOutcome? {
        if (playerIds.isEmpty() || playerIds.any { id -> game.players.none { it.id == id } }) return null
        // With several speakers, everyone after the first is queued, replacing any existing queue.
        // A single speaker leaves the existing queue untouched.
        val nextGame = game.copy(finalSpeechQueueIds = if (playerIds.size > 1) playerIds.drop(1) else game.finalSpeechQueueIds)
        return startFinalSpeechOutcome(
            game = nextGame,
            playerIds = playerIds,
            kind = if (playerIds.size > 1) SportsMafiaVotingOutcomeKind.StartFinalSpeechQueue else SportsMafiaVotingOutcomeKind.StartFinalSpeech,
            reason = SportsMafiaVotingOutcomeReason.None,
            nextPhase = nextPhase,
            grantsBestMove = grantsBestMove,
        )
    }

    /**
     * Steps through the split speech order. Each call moves the selected speaker one place along
     * the queue.
     */
    fun advanceSplitSpeech(game: SportsMafiaGameSnapshot): SportsMafiaVotingOutcome? {
        if (game.currentPhase != SportsMafiaPhase.Voting) return null
        val queue = game.splitSpeechNomineeIds?.takeIf { it.isNotEmpty() } ?: return null
        // If no speaker is selected, or the selected one is not in the queue, the walk starts
        // again at the first candidate.
        val currentIndex = game.selectedSpeakerId?.let(queue::indexOf) ?: -1
        if (currentIndex < 0) {
            val nextGame = game.copy(selectedSpeakerId = queue.first())
            return outcome(SportsMafiaVotingOutcomeKind.AdvanceSplitSpeech, nextGame, listOf(queue.first()))
        }
        if (currentIndex == queue.lastIndex) {
            // After the last split speech the tied nominees go to a revote.
            val nextGame = game.copy(
                selectedSpeakerId = null,
                votingVotesByPlayerId = emptyMap(),
                splitSpeechNomineeIds = null,
                revoteNomineeIds = queue,
                allOutVoteNomineeIds = null,
                allOutVoteCount = null,
                votingVotersByNomineeId = null,
            )
            return outcome(SportsMafiaVotingOutcomeKind.FinishSplitSpeeches, nextGame, queue)
        }
        // Example: queue [a, b, c] with b speaking moves to c. With c speaking, the branch above
        // starts a revote of [a, b, c].
        val nextSpeakerId = queue[currentIndex + 1]
        val nextGame = game.copy(selectedSpeakerId = nextSpeakerId)
        return outcome(SportsMafiaVotingOutcomeKind.AdvanceSplitSpeech, nextGame, listOf(nextSpeakerId))
    }

    /**
     * Decides what a tie in a confirmed round leads to.
     */
    private fun resolveTie(
        game: SportsMafiaGameSnapshot,
        candidates: List<String>,
    ): SportsMafiaVotingOutcome {
        val previousRevoteIds = game.revoteNomineeIds
        // The same tie after a revote leads to an all-out vote.
        if (previousRevoteIds != null && candidates.size == previousRevoteIds.size && candidates.toSet() == previousRevoteIds.toSet()) {
            // The tied players become the nominee list. Per-nominee counts are nulled and the yes
            // count starts at 0, which switches confirmVoting to resolveAllOutVote.
            var nextGame = game.copy(
                selectedSpeakerId = null,
                nominees = candidates,
                votingVotesByPlayerId = null,
                splitSpeechNomineeIds = null,
                revoteNomineeIds = null,
                allOutVoteNomineeIds = candidates,
                allOutVoteCount = 0,
                votingVotersByNomineeId = null,
            )
            return outcome(SportsMafiaVotingOutcomeKind.StartAllOutVote, nextGame, candidates, reason = SportsMafiaVotingOutcomeReason.RepeatedTie)
        }

        return splitSpeechOutcome(game, candidates)
    }

    private fun splitSpeechOutcome(
        game: SportsMafiaGameSnapshot,
        candidates: List<String>,
    ): SportsMafiaVotingOutcome {
        // Gives the first candidate a 30-second speech and leaves any revote or all-out state.
        // Vote counts are kept here; advanceSplitSpeech clears them when the speeches end.
        var nextGame = game.copy(
            speechDuration = 30.0,
            selectedSpeakerId = candidates.firstOrNull(),
            splitSpeechNomineeIds = candidates,
            revoteNomineeIds = null,
            allOutVoteNomineeIds = null,
            allOutVoteCount = null,
        )
        return outcome(SportsMafiaVotingOutcomeKind.StartSplitSpeeches, nextGame, candidates, reason = SportsMafiaVotingOutcomeReason.InitialTie)
    }

    /**
     * Decides an all-out vote from the yes count. The outcome is either a move to night or final
     * speeches for every surviving candidate.
     */
    private fun resolveAllOutVote(game: SportsMafiaGameSnapshot): SportsMafiaVotingOutcome {
        val alivePlayerCount = alivePlayerCount(game)
        val aliveIds = game.players.filter { it.isAlive }.map { it.id }.toSet()
        // Candidates who have died since the all-out vote began are left out of the eligibility
        // check and of the speaker list.
        val candidates = (game.allOutVoteNomineeIds ?: emptyList())
            .filter { it in aliveIds }
        val yesCount = game.allOutVoteCount ?: 0
        if (!SportsMafiaVotingRules.canRunAllOutVote(
                nomineeCount = candidates.size,
                alivePlayerCount = alivePlayerCount,
            )
        ) {
            // A missing yes count is reported as 0. Both refusal paths return the snapshot
            // unchanged apart from the outcome wrapper.
            return outcome(SportsMafiaVotingOutcomeKind.MoveToNight, game, candidates, reason = SportsMafiaVotingOutcomeReason.AllOutUnavailable, voteCount = yesCount)
        }
        if (!SportsMafiaVotingRules.isAllOutVoteAccepted(yesCount, alivePlayerCount)) {
            return outcome(SportsMafiaVotingOutcomeKind.MoveToNight, game, candidates, reason = SportsMafiaVotingOutcomeReason.AllOutDeclined, voteCount = yesCount)
        }

        // When accepted, everyone but the first candidate is queued; the first speaks at once and
        // is marked dead in startFinalSpeechOutcome.
        val nextGame = game.copy(
            finalSpeechQueueIds = candidates.drop(1),
        )
        return startFinalSpeechOutcome(
            game = nextGame,
            playerIds = candidates,
            kind = SportsMafiaVotingOutcomeKind.StartFinalSpeechQueue,
            reason = SportsMafiaVotingOutcomeReason.AllOutAccepted,
            voteCount = yesCount,
            nextPhase = SportsMafiaPhase.Night,
            grantsBestMove = true,
        )
    }

    /**
     * Shared path that starts a final speech. playerIds must not be empty, because the first id is
     * used as the speaker. Every caller passes at least one id.
     */
    private fun startFinalSpeechOutcome(
        game: SportsMafiaGameSnapshot,
        playerIds: List<String>,
        kind: SportsMafiaVotingOutcomeKind = SportsMafiaVotingOutcomeKind.StartFinalSpeech,
        reason: SportsMafiaVotingOutcomeReason,
        voteCount: Int = 0,
        nextPhase: SportsMafiaPhase = SportsMafiaPhase.Night,
        grantsBestMove: Boolean = true,
    ): SportsMafiaVotingOutcome {
        val speakerId = playerIds.first()
        var nextGame = SportsMafiaBestMoveRules.startFinalSpeech(
            game = game,
            playerIds = playerIds,
            nextPhase = nextPhase,
            grantsBestMove = grantsBestMove,
        )
        // True when the speaker has just been granted the best move.
        val awardsBestMove = nextGame.bestMovePlayerId == speakerId && game.bestMovePlayerId != speakerId
        // Only the first speaker is marked dead here. The others stay in the queue still alive.
        val resetPlayers = game.players.map { player ->
            if (player.id == speakerId) player.copy(isAlive = false) else player
        }
        nextGame = nextGame.copy(players = resetPlayers)
        // The transition runs after the best-move setup. The fields below are written after it so
        // that reset flags on the transition cannot wipe the new speaker and queue.
        nextGame = applyTransition(nextGame, SportsMafiaPhaseReducer.finalSpeechTransition())
        nextGame = nextGame.copy(
            selectedSpeakerId = speakerId,
            finalSpeechPlayerId = speakerId,
            finalSpeechQueueIds = (nextGame.finalSpeechQueueIds ?: emptyList()).filterNot { it == speakerId },
            phaseAfterFinalSpeech = nextPhase,
            isFinalSpeechTimerStarted = !awardsBestMove,
        )
        return outcome(kind, nextGame, playerIds, reason = reason, voteCount = voteCount, requiresBestMove = awardsBestMove)
    }

    /**
     * Moves the snapshot to the transition's phase and durations. Each reset flag nulls a whole
     * group of related fields, so setting one flag never clears only part of a sub-state.
     */
    private fun applyTransition(
        game: SportsMafiaGameSnapshot,
        transition: SportsMafiaPhaseTransition,
    ): SportsMafiaGameSnapshot {
        return game.copy(
            currentPhase = transition.phase,
            phaseDuration = transition.phaseDuration,
            speechDuration = transition.speechDuration,
            roleAssignmentSeatNumber = if (transition.resetRoleAssignmentSeat) null else game.roleAssignmentSeatNumber,
            selectedSpeakerId = if (transition.resetSelectedSpeaker) null else game.selectedSpeakerId,
            currentDayOpeningSeatNumber = if (transition.resetCurrentDayOpeningSeat) null else game.currentDayOpeningSeatNumber,
            nominees = if (transition.resetNominationState) emptyList() else game.nominees,
            nomineeBySpeakerId = if (transition.resetNominationState) null else game.nomineeBySpeakerId,
            votingVotesByPlayerId = if (transition.resetVotingState) null else game.votingVotesByPlayerId,
            votingVotersByNomineeId = if (transition.resetVotingState) null else game.votingVotersByNomineeId,
            splitSpeechNomineeIds = if (transition.resetVotingState) null else game.splitSpeechNomineeIds,
            revoteNomineeIds = if (transition.resetVotingState) null else game.revoteNomineeIds,
            allOutVoteNomineeIds = if (transition.resetVotingState) null else game.allOutVoteNomineeIds,
            allOutVoteCount = if (transition.resetVotingState) null else game.allOutVoteCount,
            finalSpeechPlayerId = if (transition.resetProtocolState) null else game.finalSpeechPlayerId,
            finalSpeechQueueIds = if (transition.resetProtocolState) null else game.finalSpeechQueueIds,
            phaseAfterFinalSpeech = if (transition.resetProtocolState) null else game.phaseAfterFinalSpeech,
            isFinalSpeechTimerStarted = if (transition.resetProtocolState) null else game.isFinalSpeechTimerStarted,
            bestMovePlayerId = if (transition.resetBestMoveState) null else game.bestMovePlayerId,
            bestMoveSeatNumbers = if (transition.resetBestMoveState) null else game.bestMoveSeatNumbers,
            judgeRulesState = if (transition.resetBestMoveState && game.judgeRulesState != null) SportsMafiaJudgeRulesState() else game.judgeRulesState,
            hasDayElimination = if (transition.resetDayElimination) null else game.hasDayElimination,
            dayVotingSkipReason = if (transition.resetDayElimination) null else game.dayVotingSkipReason,
            nightKillTargetId = if (transition.resetNightState) null else game.nightKillTargetId,
            nightMafiaMissed = if (transition.resetNightState) null else game.nightMafiaMissed,
            nightDonCheckTargetId = if (transition.resetNightState) null else game.nightDonCheckTargetId,
            nightSheriffCheckTargetId = if (transition.resetNightState) null else game.nightSheriffCheckTargetId,
            winningTeam = if (!transition.clearWinningTeam) game.winningTeam else null,
        )
    }

    /**
     * Counts living players, and is the base that vote normalization, remaining votes and the
     * all-out checks use.
     */
    private fun alivePlayerCount(game: SportsMafiaGameSnapshot): Int {
        return game.players.count { it.isAlive }
    }

    /**
     * Builds the result object. By default it has no player ids, no reason, a vote count of 0 and
     * no best-move request.
     */
    private fun outcome(
        kind: SportsMafiaVotingOutcomeKind,
        game: SportsMafiaGameSnapshot,
        playerIds: List<String> = emptyList(),
        reason: SportsMafiaVotingOutcomeReason = SportsMafiaVotingOutcomeReason.None,
        voteCount: Int = 0,
        requiresBestMove: Boolean = false,
    ): SportsMafiaVotingOutcome {
        return SportsMafiaVotingOutcome(
            kind = kind,
            game = game,
            playerIds = playerIds,
            reason = reason,
            voteCount = voteCount,
            requiresBestMove = requiresBestMove,
        )
    }
}
