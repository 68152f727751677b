/*
 * Lists the steps that a voting result can lead to, from night to split speeches.
 */
package app.velvilin.shared

enum class SportsMafiaVotingOutcomeKind {
    MoveToNight,
    StartVoting,
    StartFinalSpeech,
    StartFinalSpeechQueue,
    StartSplitSpeeches,
    StartAllOutVote,
    AdvanceSplitSpeech,
    FinishSplitSpeeches,
}
