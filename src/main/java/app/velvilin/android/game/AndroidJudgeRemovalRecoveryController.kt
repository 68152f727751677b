/*
 * Routes Judge removal recovery through the game store. capture pairs the live game and timer with
 * the current phase history, and complete records the post-removal game. restore applies a
 * recovered snapshot in order: phase history, then the saved game, then the UI callback. available
 * runs the full restore lookup but keeps only whether it succeeded.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot

/**
 * Connects Judge removal recovery to the game store, the phase history and
 * the callback that restores the UI state.
 */
internal class AndroidJudgeRemovalRecoveryController(
    private val store: AndroidSportsMafiaGameStore,
    private val history: AndroidJudgePhaseHistory,
    private val restoreGame: (AndroidJudgeRemovalRecoverySnapshot) -> Unit,
) {
    fun capture(game: SportsMafiaGameSnapshot, timer: AndroidJudgeTimerState): Boolean =
        store.captureRemovalRecovery(
            game = game,
            timer = timer,
            history = history.snapshot(),
        )

    fun complete(game: SportsMafiaGameSnapshot): Boolean =
        store.completeRemovalRecovery(game)

    fun available(game: SportsMafiaGameSnapshot): Boolean =
        store.restoreRemovalRecovery(game) != null

    fun restore(game: SportsMafiaGameSnapshot): Boolean {
        // If the store returns no snapshot, this returns false without touching history, the store
        // or the UI.
        val recovered = store.restoreRemovalRecovery(game) ?: return false
        history.restore(recovered.phaseHistory)
        store.saveGameSnapshot(recovered.game)
        restoreGame(recovered)
        return true
    }
}
