/*
 * Names every action kind a game action can carry, and reducers switch on this kind. The final
 * speech reducer handles AppendBestMoveSeat through FinishFinalSpeech, giving null for every other
 * kind. It decodes the payload per kind: a seat value, a player id, or no payload at all.
 */
package app.velvilin.shared

public enum class SportsMafiaGameActionKind {
    AdvancePhase,
    MoveToNight,
    MoveToDay,
    FinishRoleAssignment,
    ResetRoleAssignment,
    AssignRole,
    ChangeAssignedRole,
    ClearAssignedRole,
    UndoLastRoleAssignment,
    SetNightKillTarget,
    SetNightMafiaMissed,
    SetNightDonCheckTarget,
    ClearNightDonCheckTarget,
    SetNightSheriffCheckTarget,
    ClearNightSheriffCheckTarget,
    FinishNight,
    SetSpeaker,
    ClearSpeaker,
    AdjustFoul,
    AdjustTechnicalFoul,
    AdjustSmallTechnicalFoul,
    AdjustBigTechnicalFoul,
    AddCompensatedSpeech,
    ToggleNominee,
    UpdateVotingNominees,
    UpdateRevoteNominees,
    AdjustVoteCount,
    SetVoteCount,
    SetVotingVotersForNominee,
    ResetVoteCounts,
    SetAllOutVoteCount,
    FinishDayDiscussion,
    ConfirmVoting,
    StartSplitSpeeches,
    AdvanceSplitSpeech,
    StartFinalSpeech,
    /**
     * These seven kinds, through FinishFinalSpeech, are the ones handled by the final speech
     * reducer.
     */
    AppendBestMoveSeat,
    RemoveLastBestMoveSeat,
    ClearBestMoveSeats,
    StartBestMoveTimer,
    StartLeavingMinuteTimer,
    StartFinalSpeechProtocolTimer,
    FinishFinalSpeech,
    RemovePlayer,
}
