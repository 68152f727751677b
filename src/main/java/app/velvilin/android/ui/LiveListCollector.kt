package app.velvilin.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.session.AndroidOfflineCache

/** Collects each live list: hands it to [acceptLiveList], then re-reads the open
 *  live in the background and shows it fresh if it is still the open one. */
internal class LiveListCollector(
    private val openLive: State<AndroidLiveGame?>,
    private val lives: MutableState<List<AndroidLiveGame>?>,
    private val liveError: MutableState<String?>,
    private val selectedLive: MutableState<AndroidLiveGame?>,
    private val cache: AndroidOfflineCache,
) {
    suspend operator fun invoke(
        result: List<AndroidLiveGame>,
        error: String?,
    ) {
        // Read before acceptLiveList runs, so the refresh below targets the live that was open
        // when this list arrived.
        val opened = openLive.value
        acceptLiveList(result, error, opened, { lives.value = it }, { liveError.value = it }) {
            selectedLive.value = it
        }
        val refreshed = refreshMissingLive(opened, result)
        if (refreshed != null) {
            val current = openLive.value
            // A null id never counts as a match, even when both ids are null.
            if (current?.id != null && current.id == opened?.id) {
                // Same only-if-still-selected guard as SelectedLiveRefresher: a slow
                // background read must not stomp a newer open live.
                selectedLive.value = current.keptFresh(refreshed, cache)
            }
        }
    }
}
