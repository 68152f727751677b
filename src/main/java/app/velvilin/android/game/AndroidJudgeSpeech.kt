/*
 * Derives the speaking order of living players from a game snapshot and steps through it around
 * the selected speaker. In day discussion the order starts at the day's opening seat and ends
 * after the last speaker; in other phases it is plain seat order and wraps around. endsDay uses
 * next and current to detect the final day speaker.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaRules

object AndroidJudgeSpeech {
    fun order(game: SportsMafiaGameSnapshot): List<SportsMafiaPlayerSnapshot> {
        // With no opening seat for the current day, the next day's opening seat is used, then seat
        // 1.
        val opening = game.currentDayOpeningSeatNumber
            ?: game.nextDayOpeningSeatNumber
            ?: 1
        if (game.currentPhase == SportsMafiaPhase.DayDiscussion) {
            // Offsets 0 to 9 from the opening seat each map to a seat, and seats without a living
            // player are dropped.
            return (0..9)
                .map { SportsMafiaRules.seatNumberAtOffset(opening, it) }
                .mapNotNull { seat -> game.players.firstOrNull { it.seatNumber == seat && it.isAlive } }
        }
        return game.players.filter { it.isAlive }.sortedBy { it.seatNumber }
    }

    fun current(game: SportsMafiaGameSnapshot): SportsMafiaPlayerSnapshot? {
        val id = game.selectedSpeakerId ?: return null
        return game.players.firstOrNull { it.id == id }
    }

    fun next(game: SportsMafiaGameSnapshot): SportsMafiaPlayerSnapshot? {
        val ordered = order(game)
        val currentIndex = ordered.indexOfFirst { it.id == game.selectedSpeakerId }
        // A missing or unknown selected speaker restarts at the head of the order.
        if (currentIndex < 0) return ordered.firstOrNull()
        return if (currentIndex + 1 < ordered.size) {
            ordered[currentIndex + 1]
        } else if (game.currentPhase == SportsMafiaPhase.DayDiscussion) {
            // Day discussion does not wrap around, so null marks the end of the order.
            null
        } else {
            ordered.firstOrNull()
        }
    }

    fun previous(game: SportsMafiaGameSnapshot, previousId: String?): SportsMafiaPlayerSnapshot? {
        val id = previousId ?: return null
        // A previous speaker counts only while still alive.
        return game.players.firstOrNull { it.id == id && it.isAlive }
    }

    fun endsDay(game: SportsMafiaGameSnapshot): Boolean =
        game.currentPhase == SportsMafiaPhase.DayDiscussion && next(game) == null && current(game) != null
}
