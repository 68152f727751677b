/*
 * Refreshes a single live game by calling refreshMissingLive with an empty list, then merges the
 * result into the selection through keptFresh.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.MutableState

import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.session.AndroidOfflineCache

private class AndroidGamesSelectedLiveRefresh(
    private val liveGame: AndroidLiveGame,
    private val cache: AndroidOfflineCache,
    private val selectedLive: MutableState<AndroidLiveGame?>,
) {
    suspend operator fun invoke() {
        // A null result means there is nothing to apply.
        val fresh = refreshMissingLive(selected = liveGame, lives = listOf()) ?: return
        // The merge is skipped if another game was selected meanwhile.
        selectedLive.value?.takeIf { it.id == liveGame.id }?.let {
            selectedLive.value = keptFresh(it, fresh, cache)
        }
    }
}
