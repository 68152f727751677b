/*
 * Drives the judge's speech countdown from game reductions, keeping the current
 * AndroidJudgeTimerState and reporting each new state through onState. Every change goes through
 * restore, which cancels the running CountDownTimer and any pending warning. It then emits the
 * speech warning if the checkpoint says it is due, and starts a fresh one-second countdown unless
 * the state is paused or at zero. Ticks feed advance, which emits the warning only on the tick
 * where it first becomes emitted.
 */
package app.velvilin.android.game

import android.os.CountDownTimer

import app.velvilin.shared.SportsMafiaGameEffectKind
import app.velvilin.shared.SportsMafiaGameReduction
import app.velvilin.shared.SportsMafiaGameSnapshot

internal class AndroidJudgeTimerController(
    private val warning: AndroidJudgeSpeechWarning,
    private val game: () -> SportsMafiaGameSnapshot,
    private val onState: (AndroidJudgeTimerState) -> Unit,
) {
    var state = AndroidJudgeTimerState()
        private set
    val remainingSeconds: Int
        get() = state.remainingSeconds
    private var timer: CountDownTimer? = null

    fun applyEffects(
        reduction: SportsMafiaGameReduction,
        defaultSeconds: () -> Int,
    ) {
        // Effects apply in list order, so a later effect acts on the state left by an earlier one;
        // a missing duration counts as 0 seconds.
        reduction.effects.forEach { effect ->
            when (effect.kind) {
                SportsMafiaGameEffectKind.ReplaceSpeechTimer ->
                    start(effect.durationSeconds?.toInt() ?: 0)
                SportsMafiaGameEffectKind.AddSpeechTime ->
                    restore(state.addExtra(effect.durationSeconds?.toInt() ?: 0))
                SportsMafiaGameEffectKind.ResetTimers -> startForPhase(defaultSeconds())
                SportsMafiaGameEffectKind.GameFinished -> start(0)
                else -> Unit
            }
        }
    }

    fun start(seconds: Int) =
        restore(AndroidJudgeTimerState.start(seconds, AndroidJudgeSpeechWarning.policyAllows(game())))

    private fun startForPhase(seconds: Int) {
        val snapshot = game()
        restore(
            AndroidJudgeTimerState.start(
                seconds,
                AndroidJudgeSpeechWarning.policyAllows(snapshot),
            ),
        )
    }

    fun restore(checkpoint: AndroidJudgeTimerState) {
        cancel()
        state = checkpoint
        if (checkpoint.warningDue) {
            // Marked emitted before emitting, so advance's previous-versus-current check does not
            // emit the warning a second time.
            state = state.copy(warningEmitted = true)
            warning.emit()
        }
        onState(state)
        if (state.paused || remainingSeconds == 0) return
        timer = object : CountDownTimer(remainingSeconds * 1_000L, 1_000) {
            override fun onTick(milliseconds: Long) {
                // Rounds the milliseconds left up to whole seconds, so 8_001 ms gives 9, and
                // advance receives the difference from the stored remaining seconds.
                val elapsed = ((milliseconds + 999) / 1_000L).toInt()
                advance(remainingSeconds - elapsed)
            }

            override fun onFinish() {
                advance(remainingSeconds)
                timer = null
            }
        }.start()
    }

    private fun advance(seconds: Int) {
        val previous = state
        state = previous.advance(seconds)
        if (!previous.warningEmitted && state.warningEmitted) warning.emit()
        onState(state)
    }

    fun cancel() {
        timer?.cancel()
        timer = null
        warning.cancel()
    }

    fun togglePause(): Boolean {
        // Resuming builds a new countdown from the stored whole seconds, so the part of a second
        // in progress when paused is not kept.
        restore(state.withPause(!state.paused))
        return state.paused
    }

    fun restart(defaultSeconds: () -> Int) = start(defaultSeconds())
}
