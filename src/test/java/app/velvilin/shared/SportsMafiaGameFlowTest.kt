/*
 * Plays one ten-seat sports mafia game from the deal to a mafia win. Each ok call names one
 * SportsMafiaGameActionKind with an optional player id, number or role, and the test reads the
 * voting outcome and effects on its result as well as the game state after it. Roles are copied
 * from the finished test game, so the deal must reproduce exactly those players.
 */
package app.velvilin.shared

import app.velvilin.shared.SportsMafiaGameActionKind.*
import org.junit.Assert.assertEquals
import org.junit.Test

class SportsMafiaGameFlowTest {
    @Test
    fun gameRunsFromTheDealToAMafiaVictory() {
        val t = Table(testGame(SportsMafiaPhase.RoleAssignment, dealt = false))
        val dealt = testGame(SportsMafiaPhase.Result).players
        // Each player gets the role the finished game gives them, then the deal ends and two phase
        // advances reach day discussion.
        dealt.forEach { t.ok(AssignRole, it.id, role = it.role) }
        t.ok(FinishRoleAssignment)
        t.ok(AdvancePhase)
        t.ok(AdvancePhase)
        assertEquals(SportsMafiaPhase.DayDiscussion, t.game.currentPhase)
        assertEquals(dealt, t.game.players)
        assertEquals("p1", t.game.selectedSpeakerId)

        // Day 1: a single nominee is not voted on.
        t.ok(ToggleNominee, "p8")
        // With p8 as the only nominee on day one, finishing the discussion skips the vote and goes
        // straight to night.
        assertEquals(SportsMafiaVotingOutcomeReason.FirstDaySingleNominee, t.ok(FinishDayDiscussion).voting?.reason)
        assertEquals(SportsMafiaPhase.Night, t.game.currentPhase)

        // Night 1: the victim's final speech, then day 2 opens at seat 2.
        t.ok(SetNightKillTarget, "p1")
        t.ok(FinishNight)
        assertEquals("p1", t.game.bestMovePlayerId)
        // The victim's best-move and leaving-minute timers both start before the final speech can
        // be finished.
        t.ok(StartBestMoveTimer, "p1")
        t.ok(StartLeavingMinuteTimer, "p1")
        t.ok(FinishFinalSpeech)
        assertEquals(2, t.game.gameDayNumber)
        assertEquals("p2", t.game.selectedSpeakerId)

        // Day 2: two nominations and a vote.
        t.ok(ToggleNominee, "p3")
        t.ok(SetSpeaker, "p4")
        t.ok(ToggleNominee, "p8")
        // Nominees are listed in nomination order, p3 before p8.
        assertEquals(listOf("p3", "p8"), t.ok(FinishDayDiscussion).voting?.playerIds)
        // With 6 votes against 3, p3 leaves and gives a final speech.
        t.ok(SetVoteCount, "p3", 6)
        t.ok(SetVoteCount, "p8", 3)
        assertEquals(SportsMafiaVotingOutcomeReason.VoteWinner, t.ok(ConfirmVoting).voting?.reason)
        t.ok(FinishFinalSpeech)

        // Night 2: seats 3 and 4 are out, so day 3 opens at seat 5.
        t.ok(SetNightKillTarget, "p4")
        t.ok(FinishNight)
        t.ok(FinishFinalSpeech)
        assertEquals("p5", t.game.selectedSpeakerId)

        // Day 3: a single nominee leaves without a vote, leaving 3 red against 3 black.
        t.ok(ToggleNominee, "p6")
        t.ok(FinishDayDiscussion)
        // Once p6 leaves, finishing the final speech emits GameFinished as its first effect.
        assertEquals(SportsMafiaGameEffectKind.GameFinished, t.ok(FinishFinalSpeech).effects.first().kind)
        assertEquals(SportsMafiaPhase.Result, t.game.currentPhase)
        assertEquals(SportsMafiaWinningTeam.Mafia, t.game.winningTeam)
        assertEquals(listOf("p2", "p5", "p7", "p8", "p9", "p10"), t.game.players.filter { it.isAlive }.map { it.id })
        // Only day two's vote is confirmed; the single-nominee days on days one and three add no
        // round.
        assertEquals(mapOf("p3" to 6, "p8" to 3), t.game.confirmedVotingRounds?.single()?.voteCountsByNomineeId)
        // The last saved game equals the live one, so the final action is also saved.
        assertEquals(t.game, t.saved.last())
    }
}
