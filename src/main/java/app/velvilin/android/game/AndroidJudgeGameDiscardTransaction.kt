/*
 * Discards an unfinished game through an ordered chain of steps supplied by the caller: save the
 * seating draft, invalidate recovery, stage deletion, then remove the active game by id. Each step
 * runs only if the previous one returned true, and any thrown exception makes the result false.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaJudgeExitPolicy
import app.velvilin.shared.SportsMafiaPhase

internal object AndroidJudgeGameDiscardTransaction {
    fun execute(
        game: SportsMafiaGameSnapshot,
        persistSeating: (SportsMafiaGameSnapshot) -> Boolean,
        stageDeletion: () -> Boolean,
        removeActiveGame: (String) -> Boolean,
        invalidateRecovery: () -> Unit,
    ): Boolean {
        // A game that the exit policy says to keep is left untouched and reported as not
        // discarded.
        if (!SportsMafiaJudgeExitPolicy.shouldDiscard(
                isCompleted = game.currentPhase == SportsMafiaPhase.Result,
                aliveCount = game.players.count { it.isAlive },
            )
        ) return false
        return runCatching {
            persistSeating(AndroidJudgeGameDiscard.seatingDraft(game)) && run {
                // Recovery is invalidated after the seating is saved and before deletion is staged.
                invalidateRecovery()
                // If this returns false, recovery has already been invalidated; a false from
                // persistSeating skips both invalidation and deletion.
                stageDeletion() && removeActiveGame(game.id)
            }
        }.getOrDefault(false)
    }
}
