/*
 * Chooses the player that judge controls act on by combining a caller-held temporary selection
 * with the game snapshot. targets builds the policy projection, and resolve picks a player from it
 * or from fallbacks. afterSpeechTransition decides whether the temporary selection survives a
 * speech transition. Callers keep temporaryId themselves and pass it into each call.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaJudgeControlPlayer
import app.velvilin.shared.SportsMafiaJudgeControlPolicy
import app.velvilin.shared.SportsMafiaJudgeControlProjection
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot

internal object AndroidJudgeControlSelection {
    fun targets(game: SportsMafiaGameSnapshot, temporaryId: String?): SportsMafiaJudgeControlProjection =
        SportsMafiaJudgeControlPolicy.project(
            players = game.players.map {
                // Null fouls count as zero for the policy.
                SportsMafiaJudgeControlPlayer(it.id, it.seatNumber, it.fouls ?: 0)
            },
            speakerId = game.selectedSpeakerId,
            temporaryPlayerId = temporaryId,
        )

    fun resolve(game: SportsMafiaGameSnapshot, temporaryId: String?): SportsMafiaPlayerSnapshot? {
        if (game.currentPhase == SportsMafiaPhase.DayDiscussion) {
            val id = targets(game, temporaryId).disciplinePlayerId
            return game.players.firstOrNull { it.id == id }
        }
        // Outside day discussion, the fallbacks run in order: the temporary selection, the current
        // speaker, the role-assignment seat, then the first player. The result is null only when
        // there are no players.
        return game.players.firstOrNull { it.id == temporaryId }
            ?: AndroidJudgeSpeech.current(game)
            ?: game.players.firstOrNull { it.seatNumber == game.roleAssignmentSeatNumber }
            ?: game.players.firstOrNull()
    }

    fun afterSpeechTransition(before: SportsMafiaGameSnapshot, after: SportsMafiaGameSnapshot, temporaryId: String?): String? =
        SportsMafiaJudgeControlPolicy.reconcileTemporarySelection(
            before = SportsMafiaJudgeControlPolicy.context(before),
            after = SportsMafiaJudgeControlPolicy.context(after),
            temporaryId = temporaryId,
        )
}
