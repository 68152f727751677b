/*
 * Builds a ten-seat practice game with fixed roles, and boolean flags jump it straight into one
 * situation: a split vote, an all-out vote, a protocol phase with seat 1 dead, or a
 * foul-disqualification marker. Each call draws new random UUIDs for the game and every player, so
 * ids never repeat between calls. Fields that no flag or phase touches are left null, zero or
 * empty.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaRole
import app.velvilin.shared.SportsMafiaWinningTeam
import java.util.UUID

object AndroidJudgeGameFactory {
    /**
     * trainingGame reads this list at seat - 1 for seats 1..10, so it must keep at least ten
     * entries.
     */
    val DEMO_NAMES = listOf(
        "Аврора",
        "Север",
        "Феникс",
        "Мориарти",
        "Док",
        "Ника",
        "Сопрано",
        "Мираж",
        "Гэтсби",
        "Лиса",
    )

    fun trainingGame(
        phase: SportsMafiaPhase = SportsMafiaPhase.DayDiscussion,
        split: Boolean = false,
        allOut: Boolean = false,
        protocol: Boolean = false,
        skip: Boolean = false,
    ): SportsMafiaGameSnapshot {
        // When protocol is set, seat 1 is created dead and every other seat starts alive.
        val players = (1..10).map { seat ->
            SportsMafiaPlayerSnapshot(
                id = UUID.randomUUID().toString(),
                sourceUserId = null,
                name = DEMO_NAMES[seat - 1],
                role = when (seat) {
                    // The role layout is fixed: Don at seat 10, Mafia at seats 8 and 9, Sheriff at
                    // seat 7, and Civilians at seats 1 to 6.
                    10 -> SportsMafiaRole.Don
                    8, 9 -> SportsMafiaRole.Mafia
                    7 -> SportsMafiaRole.Sheriff
                    else -> SportsMafiaRole.Civilian
                },
                isAlive = !(protocol && seat == 1),
                seatNumber = seat,
                0,
                0,
                0,
                0,
            )
        }
        // Nominees are the first two players for split or allOut and the first three for a plain
        // Voting phase, and stay empty otherwise.
        return SportsMafiaGameSnapshot(
            id = UUID.randomUUID().toString(),
            createdAtEpochSeconds = System.currentTimeMillis() / 1000.0,
            title = "Тренировочная игра",
            players = players,
            currentPhase = when {
                // Flags take precedence over the phase argument, and protocol comes before split
                // or allOut. For example, protocol=true with split=true gives ProtocolPhase.
                protocol -> SportsMafiaPhase.ProtocolPhase
                split || allOut -> SportsMafiaPhase.Voting
                else -> phase
            },
            phaseDuration = when (phase) {
                SportsMafiaPhase.Night -> 20.0
                SportsMafiaPhase.MafiaTalk, SportsMafiaPhase.Agreement -> 60.0
                SportsMafiaPhase.FreeSeating -> 40.0
                else -> 360.0
            },
            speechDuration = when {
                protocol -> 60.0
                phase == SportsMafiaPhase.ProtocolPhase -> 20.0
                split -> 30.0
                else -> 60.0
            },
            roleAssignmentSeatNumber = if (phase == SportsMafiaPhase.RoleAssignment) 1 else null,
            assignedRoleSeatNumbers = if (phase == SportsMafiaPhase.RoleAssignment) emptyList() else (1..10).toList(),
            selectedSpeakerId = if (split || phase == SportsMafiaPhase.DayDiscussion || phase == SportsMafiaPhase.Voting) players.first().id else null,
            nextDayOpeningSeatNumber = 2,
            currentDayOpeningSeatNumber = 1,
            nominees = if (split || allOut || phase == SportsMafiaPhase.Voting) players.take(if (split || allOut) 2 else 3).map { it.id } else emptyList(),
            null,
            null,
            splitSpeechNomineeIds = if (split) players.take(2).map { it.id } else null,
            null,
            allOutVoteNomineeIds = if (allOut) players.take(2).map { it.id } else null,
            if (allOut) 0 else null,
            if (protocol || phase == SportsMafiaPhase.ProtocolPhase) players.first().id else null,
            null,
            null,
            isFinalSpeechTimerStarted = if (protocol || phase == SportsMafiaPhase.ProtocolPhase) true else null,
            null,
            bestMovePlayerId = if (!protocol && phase == SportsMafiaPhase.ProtocolPhase) players.first().id else null,
            null,
            null,
            null,
            null,
            null,
            null,
            winningTeam = if (phase == SportsMafiaPhase.Result) SportsMafiaWinningTeam.Civilians else null,
            null,
            notes = "",
            if (skip) "foulDisqualification" else null,
            1,
        )
    }
}
