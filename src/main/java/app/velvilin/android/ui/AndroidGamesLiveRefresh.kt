/*
 * Applies a freshly fetched live-game list to the screen state through acceptLiveList. Then, if
 * refreshMissingLive returns a game for the one that was open, it merges that game into the
 * selection with keptFresh.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.session.AndroidOfflineCache

private class AndroidGamesLiveRefresh(
    private val openLive: State<AndroidLiveGame?>,
    private val lives: MutableState<List<AndroidLiveGame>>,
    private val liveError: MutableState<String>,
    private val selectedLive: MutableState<AndroidLiveGame?>,
    private val cache: AndroidOfflineCache,
) {
    suspend operator fun invoke(freshLives: List<AndroidLiveGame>, error: String) {
        // The open game is read once before any suspending call. This lets the later check see
        // whether a different game was opened while the refresh ran.
        val opened = openLive.value
        acceptLiveList(
            freshLives,
            error,
            opened,
            { lives.value = it },
            { liveError.value = it },
            { selectedLive.value = it },
        )
        // A null id on either side never matches, so an open game without an id is left untouched.
        refreshMissingLive(opened, freshLives)?.let { missing ->
            // Only apply the refreshed game if the same game is still open.
            openLive.value
                ?.takeIf { it.id != null && it.id == opened?.id }
                ?.let { selectedLive.value = keptFresh(it, missing, cache) }
        }
    }
}
