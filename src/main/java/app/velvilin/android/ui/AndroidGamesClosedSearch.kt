/*
 * Debounces a player search: a trimmed query under two characters reports an empty list at once,
 * otherwise the call waits, runs the supplied search on the IO dispatcher and passes its result to
 * onHits.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClosedPlayer
import app.velvilin.android.network.VelviLinApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits for the refresh delay, then runs the search off the main thread and reports the hits.
suspend fun pollClosedPlayerSearch(
    query: String,
    refreshMs: Long = 300L,
    search: (String) -> List<AndroidClosedPlayer>,
    onHits: (List<AndroidClosedPlayer>) -> Unit
) {
    val trimmedQuery = query.trim()
    // A blank or one-character query, such as " a ", clears the hits with no delay and no search.
    if (trimmedQuery.length < 2) {
        onHits(emptyList())
        return
    }
    // The wait is never below 40 ms, so refreshMs = 0 still waits 40 ms; cancelling the coroutine
    // here skips both the search and onHits.
    delay(refreshMs.coerceAtLeast(40))
    onHits(
        withContext(Dispatchers.IO) {
            search(trimmedQuery)
        }
    )
}

internal fun searchClosedPlayers(query: String): List<AndroidClosedPlayer> {
    // A failed API call becomes an empty list rather than an exception, and each result keeps only
    // its id and name.
    return VelviLinApiClient().searchPlayers(query, 8)
        .getOrElse { emptyList() }
        .map { result ->
            AndroidClosedPlayer(result.id, result.name)
        }
}
