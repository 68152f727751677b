/*
 * Decides whether the judge may leave a game: an unfinished game that the exit policy flags must
 * be discarded first, and onLeave runs only after that succeeds or when no discard is needed.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaJudgeExitPolicy
import app.velvilin.shared.SportsMafiaPhase

internal class AndroidJudgeGameExit {
    fun leave(
        game: SportsMafiaGameSnapshot,
        discardUnfinished: () -> Boolean,
        onLeave: () -> Unit,
    ): Boolean {
        // Because && short-circuits, discardUnfinished is called only when the policy asks for a
        // discard, and a false result from it blocks leaving.
        if (SportsMafiaJudgeExitPolicy.shouldDiscard(
                isCompleted = game.currentPhase == SportsMafiaPhase.Result,
                aliveCount = game.players.count { it.isAlive },
            ) && !discardUnfinished()
        ) return false
        onLeave()
        return true
    }
}
