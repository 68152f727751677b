/*
 * Fetches leaderboard rows on a background thread and publishes them to a Compose state through
 * the main-looper handler, keeping only rows whose source is "velvilin". A generation counter tags
 * each load, so a newer load or a clear makes any earlier in-flight result be discarded.
 */
package app.velvilin.android.game

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.network.VelviLinStatsApi
import app.velvilin.android.network.parseStatsLeaderboards

internal class AndroidJudgeResultRatingController(
    private val fetch: () -> Result<List<AndroidStatsRow>> = {
        VelviLinStatsApi().fetchLeaderboardsRaw(100).mapCatching {
            parseStatsLeaderboards(it).players
        }
    },
    private val main: Handler = Handler(Looper.getMainLooper()),
) {
    val state: MutableState<AndroidJudgeResultRatingState> = mutableStateOf(AndroidJudgeResultRatingState())
    private var generation = 0

    fun load() {
        // With two quick loads the tokens are 1 and 2; the first post then sees generation 2 and
        // is dropped.
        val token = ++generation
        // The loading state carries no rows, so earlier results vanish while the fetch runs.
        state.value = AndroidJudgeResultRatingState(loading = true)
        Thread {
            val result = fetch()
            main.post {
                // Results of a superseded load or a clear are dropped.
                if (token != generation) return@post
                // A failure yields empty rows with failed set.
                state.value = AndroidJudgeResultRatingState(
                    rows = result.getOrDefault(emptyList())
                        .filter { it.source == "velvilin" },
                    failed = result.isFailure,
                )
            }
        }.start()
    }

    fun clear() {
        // Bumping the counter without starting a fetch invalidates any load still running.
        generation++
        state.value = AndroidJudgeResultRatingState()
    }
}
