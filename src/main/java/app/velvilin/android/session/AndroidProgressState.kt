/*
 * Progress loading states, where Loading and Failed keep the last snapshot, or null, alongside the
 * status.
 */
package app.velvilin.android.session

import app.velvilin.client.playerProgress.PlayerProgressSnapshot

sealed interface AndroidProgressState {
    data object Unselected : AndroidProgressState
    data class Loading(val cached: PlayerProgressSnapshot?) : AndroidProgressState
    data class Loaded(val value: PlayerProgressSnapshot) : AndroidProgressState
    data class Failed(val cached: PlayerProgressSnapshot?) : AndroidProgressState
}
