/*
 * Saves the judge screen's game id, timer, selection and broadcast flags into an Android Bundle
 * and rebuilds them later. write stores the timer checkpoint together with the monotonic
 * elapsedRealtime clock at save time. read passes that saved time and the current time to the
 * timer's restoredAt, so the restored timer is based on both readings. When no timer checkpoint
 * exists, read falls back to the plain seconds and paused values.
 */
package app.velvilin.android.game

import android.os.Bundle
import android.os.SystemClock

data class AndroidJudgeSavedState(
    val gameId: String,
    val timerSeconds: Int,
    val paused: Boolean,
    val selectedPlayerId: String?,
    val previousSpeakerId: String?,
    val timerState: AndroidJudgeTimerState? = null,
    val broadcastStatus: String? = null,
    val timerWasPaused: Boolean = false,
) {
    companion object {
        private const val GAME_ID = "judge.savedGameId"
        private const val TIMER = "judge.timerSeconds"
        private const val PAUSED = "judge.paused"
        private const val SELECTED_PLAYER = "judge.selectedPlayerId"
        private const val PREVIOUS_SPEAKER = "judge.previousSpeakerId"
        private const val TIMER_STATE = "judge.timerState.v1"
        private const val SAVED_ELAPSED_MS = "judge.timerSavedElapsedMs"
        private const val BROADCAST_STATUS = "judge.broadcastStatus"
        private const val TIMER_WAS_PAUSED = "judge.timerWasPaused"

        /**
         * nowElapsedMs defaults to the real clock; tests can pass a fixed value instead.
         */
        fun read(state: Bundle?, nowElapsedMs: Long = SystemClock.elapsedRealtime()): AndroidJudgeSavedState? {
            // Without a non-blank game id, nothing else in the bundle is used and null is
            // returned.
            val gameId = state?.getString(GAME_ID)?.takeIf(String::isNotBlank) ?: return null
            // A missing SAVED_ELAPSED_MS reads as 0 through Bundle.getLong.
            val restoredTimer = AndroidJudgeTimerState.restore(state.getIntArray(TIMER_STATE))
                ?.restoredAt(
                    savedElapsedMs = state.getLong(SAVED_ELAPSED_MS),
                    nowElapsedMs = nowElapsedMs,
                )
            // A restored timer overrides the plain TIMER and PAUSED keys, and plain seconds below
            // zero are clamped, so a stored -5 becomes 0.
            return AndroidJudgeSavedState(
                gameId = gameId,
                timerSeconds = restoredTimer?.remainingSeconds ?: state.getInt(TIMER).coerceAtLeast(0),
                paused = restoredTimer?.paused ?: state.getBoolean(PAUSED),
                selectedPlayerId = state.getString(SELECTED_PLAYER),
                previousSpeakerId = state.getString(PREVIOUS_SPEAKER),
                timerState = restoredTimer,
                broadcastStatus = state.getString(BROADCAST_STATUS)?.takeIf { it == "live" || it == "paused" },
                timerWasPaused = state.getBoolean(TIMER_WAS_PAUSED),
            )
        }

        /**
         * This must be called with the same nowElapsedMs clock that read later uses, because the
         * two elapsed values are compared.
         */
        fun write(state: Bundle, ui: AndroidJudgeModeUiState, nowElapsedMs: Long = SystemClock.elapsedRealtime()) {
            state.putString(GAME_ID, ui.game.id)
            state.putInt(TIMER, ui.timerSeconds)
            state.putBoolean(PAUSED, ui.paused)
            state.putString(SELECTED_PLAYER, ui.selectedPlayerId)
            state.putString(PREVIOUS_SPEAKER, ui.previousSpeakerId)
            // A null timerState stores a null array, so on read the fallback keys are used.
            state.putIntArray(TIMER_STATE, ui.timerState?.checkpoint())
            state.putLong(SAVED_ELAPSED_MS, nowElapsedMs)
            // Any status other than "live" or "paused" is stored as is but becomes null on read.
            state.putString(BROADCAST_STATUS, ui.broadcast.status)
            state.putBoolean(TIMER_WAS_PAUSED, ui.broadcast.timerWasPaused)
        }
    }
}
