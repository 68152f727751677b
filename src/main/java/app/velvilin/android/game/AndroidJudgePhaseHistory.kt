/*
 * Keeps an undo stack of at most eight phase checkpoints. record pushes the state from before a
 * transition only when the phase changes, pop returns the newest one, and entering Result wipes
 * the stack.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase

class AndroidJudgePhaseHistory {
    private val stack = ArrayDeque<AndroidJudgePhaseCheckpoint>()

    fun record(
        before: SportsMafiaGameSnapshot,
        timer: AndroidJudgeTimerState,
        after: SportsMafiaGameSnapshot,
    ) {
        // Same-phase updates add nothing, so each entry marks one phase boundary.
        if (before.currentPhase == after.currentPhase) return
        if (after.currentPhase == SportsMafiaPhase.Result) {
            stack.clear()
            return
        }
        stack.addLast(AndroidJudgePhaseCheckpoint(before, timer))
        // The oldest checkpoints drop first, so after nine pushes the stack holds entries two to
        // nine.
        while (stack.size > 8) stack.removeFirst()
    }

    fun pop(): AndroidJudgePhaseCheckpoint? = stack.removeLastOrNull()

    fun snapshot(): List<AndroidJudgePhaseCheckpoint> = stack.toList()

    fun restore(checkpoints: List<AndroidJudgePhaseCheckpoint>) {
        stack.clear()
        // takeLast keeps the newest eight, matching the cap in record.
        checkpoints.takeLast(8).forEach(stack::addLast)
    }

    fun previousTitle(): String? {
        val previous = stack.lastOrNull()?.game?.currentPhase ?: return null
        return phaseTitle(previous)
    }

    fun clear() {
        stack.clear()
    }
}
