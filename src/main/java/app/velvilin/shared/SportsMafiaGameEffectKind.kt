/*
 * Kinds of effects a reduction can report: timer changes, phase moves, role assignment, night
 * targets and game end.
 */
package app.velvilin.shared

enum class SportsMafiaGameEffectKind {
    ResetTimers,
    ReplaceSpeechTimer,
    AddSpeechTime,
    PhaseChanged,
    RolesAssigned,
    NightKillTargetSet,
    NightMafiaMissed,
    NightDonCheckTargetSet,
    NightSheriffCheckTargetSet,
    MoveToNight,
    MoveToDay,
    StartFinalSpeech,
    GameFinished,
}
