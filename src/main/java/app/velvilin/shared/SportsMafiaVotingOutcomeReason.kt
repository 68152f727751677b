/*
 * Says why a voting outcome was chosen, with None as the default when no reason applies.
 */
package app.velvilin.shared

enum class SportsMafiaVotingOutcomeReason {
    None,
    NoNominees,
    DayVotingSkipped,
    FirstDaySingleNominee,
    SingleNominee,
    VoteWinner,
    InitialTie,
    RepeatedTie,
    AllOutUnavailable,
    AllOutAccepted,
    AllOutDeclined,
}
