package app.velvilin.shared

object SportsMafiaJudgeExitPolicy {
    /**
     * True only for an unfinished game with exactly 10 alive players.
     */
    fun shouldDiscard(
        isCompleted: Boolean,
        aliveCount: Int,
    ): Boolean = !isCompleted && aliveCount == 10
}
