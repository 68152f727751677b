/*
 * Polls a live-games fetch on the IO dispatcher until the coroutine is cancelled and passes each
 * result to onUpdate. A non-null provided list is delivered once with no error instead.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.VelviLinLiveApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun pollLiveGames(
    provided: List<AndroidLiveGame>?,
    refreshMs: Long = 5000L,
    fetch: () -> Result<List<AndroidLiveGame>> = { VelviLinLiveApi().fetchLive() },
    onUpdate: suspend (List<AndroidLiveGame>, String?) -> Unit,
) {
    if (provided != null) {
        onUpdate(provided, null)
        return
    }
    // Never reset, so after a success, failures send no update and the caller keeps its last list.
    var loaded = false
    while (true) {
        val live = withContext(Dispatchers.IO) { fetch() }
        // A failure is only reported while nothing has been loaded yet.
        live.exceptionOrNull()?.let {
            if (!loaded) onUpdate(emptyList(), "Эфиры временно недоступны")
        } ?: run {
            loaded = true
            // This branch runs only when exceptionOrNull was null, so getOrThrow returns the list.
            onUpdate(live.getOrThrow(), null)
        }
        // Floored at 40 ms; refreshMs 0 still waits 40 ms.
        delay(maxOf(refreshMs, 40L))
    }
}
