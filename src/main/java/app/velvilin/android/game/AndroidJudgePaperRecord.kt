/*
 * Builds a finished game record from a paper score sheet: ten seat names, ten roles and a winner.
 * validSeats checks the input first. game then picks a roster draft by event kind and overwrites
 * the players, time, tournament context and phase, so the snapshot starts directly in Result.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaRole
import app.velvilin.shared.SportsMafiaRoleDistributionRules
import app.velvilin.shared.SportsMafiaTournamentContext
import app.velvilin.shared.SportsMafiaWinningTeam

object AndroidJudgePaperRecord {
    /**
     * True only for exactly ten non-blank names and ten roles that
     * SportsMafiaRoleDistributionRules accepts as complete.
     */
    fun validSeats(names: List<String>, roles: List<SportsMafiaRole>): Boolean =
        names.size == 10 &&
            names.none { it.isBlank() } &&
            roles.size == 10 &&
            SportsMafiaRoleDistributionRules.isComplete(roles)

    fun game(
        id: String,
        clubId: String,
        event: AndroidJudgeEvent?,
        title: String,
        playedAtMillis: Long,
        names: List<String>,
        roles: List<SportsMafiaRole>,
        winner: SportsMafiaWinningTeam,
    ): SportsMafiaGameSnapshot {
        require(validSeats(names, roles) && title.isNotBlank())
        // Throws if the event belongs to a different club.
        require(event == null || event.clubId == clubId)
        // Tournament events and a missing event use a standalone draft. Only a non-tournament club
        // event passes its id and the names to create.
        val base = (if (event == null || event.tournament) {
            AndroidJudgeRosterDraft.createStandalone(
                title.trim(),
                clubId,
            )
        } else {
            AndroidJudgeRosterDraft.create(
                title.trim(),
                clubId,
                event.id,
                names,
            )
        })
        // playedAt converts milliseconds to seconds, so 1_500 becomes 1.5. Names are trimmed and
        // paired with roles by the seat index of each base player.
        return base.copy(
            id = id,
            createdAtEpochSeconds = playedAtMillis / 1_000.0,
            players = base.players.mapIndexed { index, player ->
                player.copy(name = names[index].trim(), role = roles[index])
            },
            tournamentContext = event?.takeIf { it.tournament }?.let {
                SportsMafiaTournamentContext(
                    tournamentId = it.id,
                    clubId = clubId,
                    externalTournamentId = it.externalTournamentId,
                    title = it.title,
                )
            },
            roleAssignmentSeatNumber = null,
            assignedRoleSeatNumbers = (1..10).toList(),
            currentPhase = SportsMafiaPhase.Result,
            winningTeam = winner,
        )
    }
}
