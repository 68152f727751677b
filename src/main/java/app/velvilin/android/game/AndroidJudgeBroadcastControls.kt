/*
 * Drives the broadcast part of the judge-mode UI state through injected accessors. publish copies
 * the remote sync status into that state. The toggles update local state first and then push the
 * change through AndroidJudgeRemoteSync. If current() returns null, every action does nothing.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaPhase

class AndroidJudgeBroadcastControls(
    private val current: () -> AndroidJudgeModeUiState?,
    private val update: (AndroidJudgeModeUiState) -> Unit,
    private val sync: () -> AndroidJudgeRemoteSync,
    private val pauseTimer: () -> Boolean,
    private val resumeTimer: (Boolean) -> Unit,
) {
    fun publish() {
        val state = current() ?: return
        val remote = sync()
        update(state.copy(broadcast = state.broadcast.copy(
            pendingCount = remote.pendingCount,
            syncing = remote.isSyncing,
            error = remote.hasError,
            canSync = remote.canSync,
        )))
    }

    fun togglePause() {
        val state = current() ?: return
        val broadcast = state.broadcast
        // Pausing is refused when sync is unavailable or the game has reached its result phase.
        if (!broadcast.canSync || state.game.currentPhase == SportsMafiaPhase.Result) return
        val next = if (broadcast.status == "paused") "live" else "paused"
        // Pausing stores pauseTimer's return value, and resuming hands that stored value back to
        // resumeTimer.
        val timerWasPaused = if (next == "paused") pauseTimer() else broadcast.timerWasPaused
        if (next == "live") resumeTimer(timerWasPaused)
        // Re-reads the state after the timer callbacks so their changes are kept, and falls back
        // to the earlier snapshot only if the state is gone.
        update((current() ?: state).copy(broadcast = broadcast.copy(
            status = next,
            timerWasPaused = if (next == "paused") timerWasPaused else false,
        )))
        sync().patchLive(state.game.id, liveStatus = next)
        // The pause toggle also schedules a sync of the game after patching its live status.
        sync().schedule(state.game)
    }

    fun toggleRoles() {
        val state = current() ?: return
        val broadcast = state.broadcast
        val next = !broadcast.rolesVisible
        update(state.copy(broadcast = broadcast.copy(rolesVisible = next)))
        // Unlike pausing, toggling roles is not gated on canSync or on the phase.
        sync().patchLive(state.game.id, rolesVisible = next)
    }
}
