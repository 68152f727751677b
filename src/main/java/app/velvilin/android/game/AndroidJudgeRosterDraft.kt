/*
 * Edits the seating of a ten-seat game before roles are dealt. Every function takes a snapshot and
 * returns a changed copy, or the same snapshot or null when the edit is refused, so callers must
 * keep the result. A draft is built from event registrations or for a club alone. It is then
 * filled with typed names, profile suggestions or registrations, and rearranged by swap or
 * shuffle. Finally canStart checks it and start moves it to RoleAssignment. A player linked
 * through sourceUserId may occupy only one seat.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import kotlin.random.Random

internal object AndroidJudgeRosterDraft {
    /**
     * Seats take the trimmed registration at the same index and lose any profile link. Players
     * beyond the end of registrations get an empty name, so canStart fails until those seats are
     * named.
     */
    fun create(title: String, clubId: String, eventId: String, registrations: List<String>): SportsMafiaGameSnapshot =
        AndroidJudgeGameStart.eventGame(title, clubId, eventId, registrations).let { draft ->
            draft.copy(currentPhase = SportsMafiaPhase.Setup, players = draft.players.mapIndexed { index, player -> player.copy(sourceUserId = null, name = registrations.getOrNull(index).orEmpty().trim()) })
        }

    /**
     * Uses an empty event id and records the club only in the notes.
     */
    fun createStandalone(title: String, clubId: String): SportsMafiaGameSnapshot =
        AndroidJudgeGameStart.eventGame(title, clubId, "").copy(currentPhase = SportsMafiaPhase.Setup, notes = "clubId=$clubId")

    // A manually typed name is no longer linked to a player profile
    fun rename(game: SportsMafiaGameSnapshot, seat: Int, name: String): SportsMafiaGameSnapshot =
        game.copy(players = game.players.map { player -> if (player.seatNumber == seat) player.copy(sourceUserId = null, name = name) else player })

    /**
     * Returns null when the suggested profile already sits at another seat. Choosing it again for
     * the same seat is accepted.
     */
    fun choose(game: SportsMafiaGameSnapshot, seat: Int, suggestion: AndroidJudgePlayerSuggestion): SportsMafiaGameSnapshot? {
        if (game.players.any { player ->
                player.seatNumber != seat && player.sourceUserId == suggestion.id
            }
        ) {
            return null
        }
        return game.copy(players = game.players.map { player ->
            if (player.seatNumber == seat) player.copy(sourceUserId = suggestion.id, name = suggestion.nickname) else player
        })
    }

    fun chooseEventRegistration(game: SportsMafiaGameSnapshot, seat: Int, registration: AndroidJudgeEventRosterEntry): SportsMafiaGameSnapshot? {
        val playerId = registration.playerId
        // A registration without a playerId skips the duplicate check and leaves the seat
        // unlinked.
        if (playerId != null && game.players.any { player -> player.seatNumber != seat && player.sourceUserId == playerId }) {
            return null
        }
        return game.copy(players = game.players.map { player ->
            if (player.seatNumber == seat) {
                player.copy(sourceUserId = playerId, name = registration.nickname)
            } else {
                player
            }
        })
    }

    fun swap(game: SportsMafiaGameSnapshot, first: Int, second: Int): SportsMafiaGameSnapshot {
        // Seat numbers outside 1 to 10, or a seat swapped with itself, return the game unchanged.
        // Example: swap(2, 5) gives the player in seat 2 seat number 5 and the player in seat 5
        // seat number 2.
        if (first == second || first !in 1..10 || second !in 1..10) return game
        return game.copy(players = game.players.map { player ->
            when (player.seatNumber) {
                first -> player.copy(seatNumber = second)
                second -> player.copy(seatNumber = first)
                else -> player
            }
        })
    }

    /**
     * Seats are renumbered from 1 in the shuffled order, so a seeded Random gives a repeatable
     * seating.
     */
    fun shuffle(game: SportsMafiaGameSnapshot, random: Random = Random.Default): SportsMafiaGameSnapshot =
        game.copy(players = game.players.shuffled(random).mapIndexed { index, player -> player.copy(seatNumber = index + 1) })

    /**
     * Seat numbers are kept; only names and profile links are wiped.
     */
    fun clear(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot =
        game.copy(players = game.players.map { it.copy(sourceUserId = null, name = "") })

    fun canStart(game: SportsMafiaGameSnapshot): Boolean {
        // Collects the linked profile ids and returns false at the first repeat. Unlinked players
        // are not counted.
        val sourceIds = mutableSetOf<String>()
        game.players.forEach { player ->
            player.sourceUserId?.let { playerId ->
                if (!sourceIds.add(playerId)) return false
            }
        }
        // Requires exactly ten players holding seats 1 to 10 once each, and a name that is not
        // blank after trimming.
        return game.players.size == 10 &&
            game.players.map { it.seatNumber }.toSet() == (1..10).toSet() &&
        game.players.all { it.name.trim().isNotEmpty() }
    }

    /**
     * Names are trimmed only here, so edits may hold surrounding spaces until the game starts.
     */
    fun start(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot? = if (canStart(game)) {
        game.copy(currentPhase = SportsMafiaPhase.RoleAssignment, players = game.players.map { it.copy(name = it.name.trim()) })
    } else {
        null
    }
}
