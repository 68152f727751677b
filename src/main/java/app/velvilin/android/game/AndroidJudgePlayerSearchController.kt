/*
 * Debounces player searches: each query cancels the pending runnable, waits 300 ms on the handler,
 * runs the search on a new thread and posts the result back to the handler into Compose state. A
 * generation counter shared with clear drops results of superseded requests.
 */
package app.velvilin.android.game

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.AndroidJudgePlayerSuggestionsApi

internal class AndroidJudgePlayerSearchController(
    private val search: (String) -> Result<List<AndroidJudgePlayerSuggestion>> = {
        AndroidJudgePlayerSuggestionsApi().search(it, null)
    },
    private val main: Handler = Handler(Looper.getMainLooper()),
) {
    val state: MutableState<AndroidJudgePlayerSearchState> = mutableStateOf(AndroidJudgePlayerSearchState())

    // Bumped on every query/clear so results of outdated searches are ignored.
    private var generation = 0
    private var pending: Runnable? = null

    fun query(value: String) {
        // Incremented before the length check, so even a too-short query discards any in-flight
        // result.
        generation++
        pending?.let(main::removeCallbacks)
        val requestGeneration = generation
        val normalized = value.trim()
        // For example " a " trims to "a", length 1, so state resets and no search is scheduled.
        if (normalized.length < 2) {
            state.value = AndroidJudgePlayerSearchState()
            return
        }
        state.value = AndroidJudgePlayerSearchState(loading = true)
        val runnable = Runnable {
            Thread {
                val result = search(normalized)
                main.post {
                    // A later query or clear changed generation since this request, so its result
                    // is discarded.
                    if (requestGeneration != generation) return@post
                    state.value = AndroidJudgePlayerSearchState(
                        hits = result.getOrDefault(emptyList()),
                        loading = false,
                        failed = result.isFailure,
                    )
                }
            }.start()
        }
        pending = runnable
        main.postDelayed(runnable, 300)
    }

    fun clear() {
        generation++
        pending?.let(main::removeCallbacks)
        pending = null
        state.value = AndroidJudgePlayerSearchState()
    }
}
