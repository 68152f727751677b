/*
 * Holds the complete state of one sports mafia game as a single serializable value: seating and
 * players, the current phase and its timers, day nominations and voting rounds, final speeches,
 * night actions, the result, and the scoring maps. Players and nominees are referred to by id
 * strings or seat numbers rather than by nested objects. The class has no behaviour of its own,
 * and changes are expressed by building a new instance, for example with the generated copy. The
 * fields that have default values may be missing from the decoded input and then take those
 * defaults.
 */
package app.velvilin.shared

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental API. With Mode.NEVER, the three
 * context fields are omitted when they equal their default, whatever the format's encodeDefaults
 * setting is. The other defaulted fields still follow that setting.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SportsMafiaGameSnapshot(
    val id: String,
    val createdAtEpochSeconds: Double,
    val title: String,
    val players: List<SportsMafiaPlayerSnapshot>,
    val currentPhase: SportsMafiaPhase,
    val phaseDuration: Double,
    val speechDuration: Double,
    val roleAssignmentSeatNumber: Int?,
    val assignedRoleSeatNumbers: List<Int>?,
    val selectedSpeakerId: String?,
    val nextDayOpeningSeatNumber: Int?,
    val currentDayOpeningSeatNumber: Int?,
    val nominees: List<String>,
    val nomineeBySpeakerId: Map<String, String>?,
    val votingVotesByPlayerId: Map<String, Int>?,
    val splitSpeechNomineeIds: List<String>?,
    val revoteNomineeIds: List<String>?,
    val allOutVoteNomineeIds: List<String>?,
    val allOutVoteCount: Int?,
    val finalSpeechPlayerId: String?,
    val finalSpeechQueueIds: List<String>?,
    val phaseAfterFinalSpeech: SportsMafiaPhase?,
    val isFinalSpeechTimerStarted: Boolean?,
    val finalSpeechNotesByPlayerId: Map<String, String>?,
    val bestMovePlayerId: String?,
    val bestMoveSeatNumbers: List<Int>?,
    val hasDayElimination: Boolean?,
    val nightKillTargetId: String?,
    val nightMafiaMissed: Boolean?,
    val nightDonCheckTargetId: String?,
    val nightSheriffCheckTargetId: String?,
    val winningTeam: SportsMafiaWinningTeam?,
    val bonusPointsByPlayerId: Map<String, Double>?,
    val notes: String,
    val dayVotingSkipReason: String? = null,
    val gameDayNumber: Int? = null,
    val consumedThreeFoulPenaltyByPlayerId: Map<String, Boolean>? = null,
    val positivePointsByPlayerId: Map<String, Double>? = null,
    val negativePointsByPlayerId: Map<String, Double>? = null,
    // The three contexts below are left out of the output while null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val tournamentContext: SportsMafiaTournamentContext? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val eventContext: SportsMafiaEventContext? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val judgeRulesState: SportsMafiaJudgeRulesState? = null,
    val votingVotersByNomineeId: Map<String, List<String>>? = null,
    val confirmedVotingRounds: List<SportsMafiaVotingRoundSnapshot>? = null,
)
