/*
 * Holds a judge's current game; dispatch runs actions through the reducer, and both dispatch and
 * replaceGame store and persist the new snapshot.
 */
package app.velvilin.shared

class SportsMafiaJudgeSession(
    initialGame: SportsMafiaGameSnapshot,
    private val persistSnapshot: (SportsMafiaGameSnapshot) -> Unit,
) {
    var game: SportsMafiaGameSnapshot = initialGame
        private set

    fun dispatch(action: SportsMafiaGameAction): SportsMafiaGameReduction? {
        // On a null reduction the game stays unchanged and nothing is persisted.
        val reduction = SportsMafiaGameActionReducer.reduce(game, action) ?: return null
        game = reduction.game
        persistSnapshot(game)
        return reduction
    }

    /**
     * Skips the reducer, so no effects are produced.
     */
    fun replaceGame(snapshot: SportsMafiaGameSnapshot) {
        game = snapshot
        persistSnapshot(game)
    }
}
