/*
 * Covers rule branches the full game skips: a tie resolved by split speeches, a revote and an
 * all-out vote; disqualification by fouls; removal at night; resetting the deal; the best-move
 * seat list; and point edits after the game. Each case starts from a prepared game in one phase,
 * drives it with ok calls that must succeed and act calls whose null result marks a refused
 * action, then reads the game state or a reducer directly.
 */
package app.velvilin.shared

import app.velvilin.shared.SportsMafiaGameActionKind.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SportsMafiaRuleBranchesTest {
    @Test
    fun tiedVotesGoThroughSplitSpeechesAndRevoteToAnAllOutVote() {
        val t = dayTable()
        t.ok(ToggleNominee, "p2")
        t.ok(SetSpeaker, "p3")
        t.ok(ToggleNominee, "p4")
        t.ok(FinishDayDiscussion)
        val voters = listOf("p1", "p3", "p5", "p6", "p7")
        // The first id is the nominee and the rest are its voters, so p2 gets five votes, the same
        // as the count set for p4.
        t.ok(SetVotingVotersForNominee, playerIds = listOf("p2") + voters)
        t.ok(SetVoteCount, "p4", 5)

        val split = t.ok(ConfirmVoting)
        assertEquals(SportsMafiaVotingOutcomeReason.InitialTie, split.voting?.reason)
        // The tie yields one 30-second effect and opens split speeches, p2 first and then p4.
        assertEquals(30.0, split.effects.single().durationSeconds)
        assertEquals("p2", t.game.selectedSpeakerId)
        t.ok(AdvanceSplitSpeech)
        assertEquals("p4", t.game.selectedSpeakerId)
        t.ok(AdvanceSplitSpeech)
        assertEquals(listOf("p2", "p4"), t.game.revoteNomineeIds)

        // Five votes each in the revote is a repeated tie, which leads to the all-out vote.
        t.ok(SetVoteCount, "p2", 5)
        t.ok(SetVoteCount, "p4", 5)
        assertEquals(SportsMafiaVotingOutcomeReason.RepeatedTie, t.ok(ConfirmVoting).voting?.reason)
        // Six votes accept the all-out vote, so both nominees leave and each gets a final speech,
        // p2 first and then p4.
        t.ok(SetAllOutVoteCount, value = 6)
        assertEquals(SportsMafiaVotingOutcomeReason.AllOutAccepted, t.ok(ConfirmVoting).voting?.reason)
        t.ok(FinishFinalSpeech)
        assertEquals("p4", t.game.finalSpeechPlayerId)
        t.ok(FinishFinalSpeech)

        assertEquals(SportsMafiaPhase.Night, t.game.currentPhase)
        assertFalse(t.alive("p2") || t.alive("p4"))
        val rounds = t.game.confirmedVotingRounds.orEmpty()
        // The all-out vote adds no round of its own; only the initial vote and the revote are
        // kept, and the first still holds its voter lists.
        assertEquals(listOf(SportsMafiaVotingRoundType.Initial, SportsMafiaVotingRoundType.Revote), rounds.map { it.roundType })
        assertEquals(mapOf("p2" to voters), rounds.first().votersByNomineeId)
    }

    @Test
    fun fourthFoulDisqualifiesTheSpeakerAndCancelsTheDayVote() {
        val t = dayTable()
        // Three fouls leave p1 in the game; the fourth disqualifies p1 and passes the turn to p2.
        repeat(3) { t.ok(AdjustFoul, "p1", 1) }
        assertTrue(t.alive("p1"))
        assertTrue(t.ok(AdjustFoul, "p1", 1).discipline!!.outcome.didBecomeDisqualified)
        assertFalse(t.alive("p1"))
        assertEquals("p2", t.game.selectedSpeakerId)
        t.ok(ToggleNominee, "p5")
        // The disqualification cancels that day's vote, so the nomination of p5 leads to no vote.
        assertEquals(SportsMafiaVotingOutcomeReason.DayVotingSkipped, t.ok(FinishDayDiscussion).voting?.reason)
        assertEquals(SportsMafiaPhase.Night, t.game.currentPhase)
    }

    @Test
    fun manualRemovalAtNightCancelsTheNextDayVote() {
        val t = Table(testGame(SportsMafiaPhase.Night, dayNumber = 2))
        t.ok(RemovePlayer, "p3")
        assertFalse(t.alive("p3"))
        // Removing a player who is already out is refused.
        assertNull(t.act(RemovePlayer, "p3"))
        // The mafia's shot is marked missed, so the night kills no one and only the removal
        // cancels the next day's vote.
        t.ok(SetNightMafiaMissed)
        t.ok(FinishNight)
        assertEquals(SportsMafiaPhase.DayDiscussion, t.game.currentPhase)
        t.ok(ToggleNominee, "p5")
        assertEquals(SportsMafiaVotingOutcomeReason.DayVotingSkipped, t.ok(FinishDayDiscussion).voting?.reason)
    }

    @Test
    fun resetRoleAssignmentStartsTheDealAgain() {
        val t = Table(testGame(SportsMafiaPhase.RoleAssignment, dealt = false))
        t.ok(AssignRole, "p1", role = SportsMafiaRole.Don)
        t.ok(AssignRole, "p2", role = SportsMafiaRole.Mafia)
        // A reset restores the undealt players, clears the assigned seats and puts the deal back
        // at p1.
        t.ok(ResetRoleAssignment)
        assertEquals(testGame(SportsMafiaPhase.RoleAssignment, dealt = false).players, t.game.players)
        assertEquals(emptyList<Int>(), t.game.assignedRoleSeatNumbers)
        assertEquals("p1", SportsMafiaRoleAssignmentReducer.currentPlayerId(t.game))
    }

    @Test
    fun firstNightVictimPicksUpToThreeBestMoveSeats() {
        val t = Table(testGame(SportsMafiaPhase.Night))
        t.ok(SetNightKillTarget, "p1")
        t.ok(FinishNight)
        // The final speech cannot end before the best-move timer has started.
        assertNull(t.act(FinishFinalSpeech))
        t.ok(StartBestMoveTimer, "p1")
        assertNull(t.act(AppendBestMoveSeat, value = 1))
        // Seat 1 is refused, seats 8, 9 and 10 are accepted, and a fourth seat is refused, so at
        // most three are kept.
        listOf(8, 9, 10).forEach { t.ok(AppendBestMoveSeat, value = it) }
        assertNull(t.act(AppendBestMoveSeat, value = 7))
        // Dropping the last seat removes 10 and leaves 8 and 9, the entries checked below.
        t.ok(RemoveLastBestMoveSeat)
        // The final speech still cannot end until the leaving-minute timer has started.
        assertNull(t.act(FinishFinalSpeech))
        t.ok(StartLeavingMinuteTimer, "p1")
        t.ok(FinishFinalSpeech)
        assertEquals(SportsMafiaPhase.DayDiscussion, t.game.currentPhase)
        assertEquals(mapOf("p1" to listOf(8, 9)), SportsMafiaBestMoveRules.entries(t.game))
    }

    @Test
    fun completedGamePointsAreEditableUntilADraw() {
        val players = testGame(SportsMafiaPhase.Result).players.map { if (it.id == "p8") it.copy(smallTechnicalFouls = 1) else it }
        val game = testGame(SportsMafiaPhase.Result).copy(players = players, winningTeam = SportsMafiaWinningTeam.Civilians)
        // The breakdown's last value equals the first two minus the third: 0 + 0 - 0.3 gives -0.3
        // for p8's small technical foul.
        assertEquals(SportsMafiaProtocolPointBreakdown(0.0, 0.0, 0.3, -0.3), SportsMafiaCompletedGameReducer.pointBreakdown(game, "p8"))

        val raised = SportsMafiaCompletedGameReducer.incrementPositivePoints(game, "p1")!!
        val edited = SportsMafiaCompletedGameReducer.setNegativePoints(raised, "p1", 0.5)!!
        // The same rule gives 1.0 + 0.1 - 0.5 = 0.6, and that total is what bonusPointsByPlayerId
        // stores.
        assertEquals(SportsMafiaProtocolPointBreakdown(1.0, 0.1, 0.5, 0.6), SportsMafiaCompletedGameReducer.pointBreakdown(edited, "p1"))
        assertEquals(0.6, edited.bonusPointsByPlayerId?.get("p1"))

        val draw = SportsMafiaDrawResultReducer.apply(edited)
        // A draw resets every part of the breakdown to zero, and any edit afterwards is refused.
        assertEquals(SportsMafiaProtocolPointBreakdown(0.0, 0.0, 0.0, 0.0), SportsMafiaCompletedGameReducer.pointBreakdown(draw, "p1"))
        assertEquals(0.0, draw.bonusPointsByPlayerId?.get("p1"))
        assertNull(SportsMafiaCompletedGameReducer.setPositivePoints(draw, "p1", 1.0))
    }
}
