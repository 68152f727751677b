package app.velvilin.android.ui

import androidx.compose.runtime.MutableState
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.session.AndroidOfflineCache
import kotlinx.coroutines.CoroutineScope

/**
 * Re-reads [liveGame] in the background and re-shows it — but only if the user
 * still has that live selected, so a stale result can't overwrite a newer
 * selection.
 */
internal class SelectedLiveRefresher(
    private val liveGame: AndroidLiveGame,
    private val cache: AndroidOfflineCache,
    private val selectedLive: MutableState<AndroidLiveGame?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val refreshed =
            refreshMissingLive(liveGame, emptyList()) ?: return
        // Read only after the refresh returns, so the check sees the current selection, not the
        // one at start.
        val current = selectedLive.value
        if (current?.id == liveGame.id) {
            selectedLive.value = current.keptFresh(refreshed, cache)
        }
    }
}
