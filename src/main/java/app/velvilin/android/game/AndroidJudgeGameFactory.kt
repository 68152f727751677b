package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaRole
import app.velvilin.shared.SportsMafiaWinningTeam
import java.util.UUID

object AndroidJudgeGameFactory {
    /**
     * trainingGame indexes this list by seat - 1, so it needs at least 10 entries.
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

    /**
     * Flag precedence for the phase: protocol, then split or allOut (both force Voting), then the
     * requested phase.
     */
    fun trainingGame(
        phase: SportsMafiaPhase = SportsMafiaPhase.DayDiscussion,
        split: Boolean = false,
        allOut: Boolean = false,
        protocol: Boolean = false,
        skip: Boolean = false,
    ): SportsMafiaGameSnapshot {
        // Roles are fixed by seat: 10 is Don, 8 and 9 are Mafia, 7 is Sheriff, and the rest are
        // civilians. With protocol set, seat 1 starts dead.
        val players = (1..10).map { seat ->
            SportsMafiaPlayerSnapshot(
                id = UUID.randomUUID().toString(),
                clubId = null,
                displayName = DEMO_NAMES[seat - 1],
                role = when (seat) {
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
        return SportsMafiaGameSnapshot(
            id = UUID.randomUUID().toString(),
            startedAtUnixSeconds = System.currentTimeMillis() / 1000.0,
            club = "Тренировочная игра",
            players = players,
            phase = when {
                protocol -> SportsMafiaPhase.ProtocolPhase
                split || allOut -> SportsMafiaPhase.Voting
                else -> phase
            },
            phaseDurationSeconds = when (phase) {
                SportsMafiaPhase.Night -> 20.0
                SportsMafiaPhase.MafiaTalk, SportsMafiaPhase.Agreement -> 60.0
                SportsMafiaPhase.FreeSeating -> 40.0
                else -> 360.0
            },
            votingDurationSeconds = when {
                protocol -> 60.0
                // This branch applies only when ProtocolPhase was requested directly. The protocol
                // flag is caught first and gets 60.
                phase == SportsMafiaPhase.ProtocolPhase -> 20.0
                split -> 30.0
                else -> 60.0
            },
            roleAssignmentPlayerSeatNumber = if (phase == SportsMafiaPhase.RoleAssignment) 1 else null,
            revealedRoleAssignmentPlayerSeatNumbers = if (phase == SportsMafiaPhase.RoleAssignment) emptyList() else (1..10).toList(),
            speakerPlayerId = if (split || phase == SportsMafiaPhase.DayDiscussion || phase == SportsMafiaPhase.Voting) players.first().id else null,
            votingRound = 2,
            votingStageIndex = 1,
            votingAlivePlayerIds = if (split || allOut || phase == SportsMafiaPhase.Voting) players.take(if (split || allOut) 2 else 3).map { it.id } else emptyList(),
            null,
            null,
            firstSpeakerRotationPlayerIds = if (split) players.take(2).map { it.id } else null,
            null,
            votingSecondStageAlivePlayerIds = if (allOut) players.take(2).map { it.id } else null,
            if (allOut) 0 else null,
            if (protocol || phase == SportsMafiaPhase.ProtocolPhase) players.first().id else null,
            null,
            null,
            protocolIsConfirmed = if (protocol || phase == SportsMafiaPhase.ProtocolPhase) true else null,
            null,
            protocolDisqualifiedPlayerId = if (!protocol && phase == SportsMafiaPhase.ProtocolPhase) players.first().id else null,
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
