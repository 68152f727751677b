/*
 * Immutable state for the judge-mode screen: the game snapshot and timer, plus flags for pause,
 * open dialogs, broadcast, history and a pending discipline confirmation.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot

/**
 * Only game and timerSeconds are required. Every other field defaults to closed, empty or null, so
 * a new state has nothing selected or pending.
 */
data class AndroidJudgeModeUiState(
    val game: SportsMafiaGameSnapshot,
    val timerSeconds: Int,
    val statusText: String = "KMP reducer готов",
    val statusAccepted: Boolean = true,
    val selectedPlayerId: String? = null,
    val previousSpeakerId: String? = null,
    val stopOpen: Boolean = false,
    val demoClubName: String? = null,
    val demoExpiresAt: String? = null,
    val paused: Boolean = false,
    val foulAnnouncementDismissed: Boolean = false,
    val previousPhaseTitle: String? = null,
    val broadcast: AndroidJudgeBroadcastState = AndroidJudgeBroadcastState(),
    val historyOpen: Boolean = false,
    val savedResults: List<SportsMafiaGameSnapshot> = emptyList(),
    val timerState: AndroidJudgeTimerState? = null,
    val pendingDisciplineConfirmation: AndroidJudgePendingDiscipline? = null,
    val removalRecoveryAvailable: Boolean = false,
)
