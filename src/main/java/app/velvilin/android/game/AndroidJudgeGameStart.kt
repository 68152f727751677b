/*
 * Creates the opening snapshot for an event game. Ten alive civilians start in RoleAssignment,
 * with seat 1 up first and no seats assigned yet. Names are taken in seat order from the given
 * list. A missing or blank entry becomes a seat-numbered placeholder, and a blank title gets a
 * default. The club and event ids are kept only in the notes string.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaRole
import java.util.UUID

object AndroidJudgeGameStart {
    fun eventGame(
        title: String,
        clubId: String?,
        eventId: String,
        names: List<String> = emptyList(),
    ): SportsMafiaGameSnapshot {
        // Role assignment gets 360 seconds and each speech gets 60.
        val gameRoleAssignmentDurationSeconds = 360.0
        val speechDurationSeconds = 60.0
        // A short names list fills only the first seats. For example, three names leave seats 4 to
        // 10 with placeholders, and entries past the tenth are ignored.
        val players = (1..10).map { seat ->
            SportsMafiaPlayerSnapshot(
                id = UUID.randomUUID().toString(),
                sourceUserId = null,
                name = names.getOrNull(seat - 1)?.takeIf { it.isNotBlank() } ?: "Место $seat",
                role = SportsMafiaRole.Civilian,
                isAlive = true,
                seatNumber = seat,
                0,
                0,
                0,
                0,
            )
        }
        // No day has opened yet, so currentDayOpeningSeatNumber is null and the first day will
        // open at seat 1. With clubId "C" and eventId "E", notes becomes "clubId=C;eventId=E".
        // With a null clubId it is just "eventId=E".
        return SportsMafiaGameSnapshot(
            id = UUID.randomUUID().toString(),
            createdAtEpochSeconds = System.currentTimeMillis() / 1000.0,
            title = title.ifBlank { "Вечер игр" },
            players = players,
            currentPhase = SportsMafiaPhase.RoleAssignment,
            phaseDuration = gameRoleAssignmentDurationSeconds,
            speechDuration = speechDurationSeconds,
            roleAssignmentSeatNumber = 1,
            assignedRoleSeatNumbers = emptyList(),
            selectedSpeakerId = null,
            nextDayOpeningSeatNumber = 1,
            currentDayOpeningSeatNumber = null,
            nominees = emptyList(),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // The event binding is stored in the notes as "key=value" pairs separated by ';'.
            notes = listOfNotNull(clubId?.let { "clubId=$it" }, "eventId=$eventId").joinToString(";"),
            null,
            1,
        )
    }
}
