/*
 * Does its network work on the IO dispatcher and shares the given response cache with the HTTP
 * client.
 */
package app.velvilin.android.session

import app.velvilin.android.network.AndroidHttpResponseCache
import app.velvilin.android.network.AndroidStatsLeaderboards
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.network.VelviLinStatsApi
import app.velvilin.android.network.mergeConnectedClubs
import app.velvilin.android.network.parseConnectedClubs
import app.velvilin.android.network.parseStatsLeaderboards

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads and caches the leaderboards, then merges in the connected clubs; if the clubs
 * cannot be fetched, the boards are returned without them.
 */
internal suspend fun loadHomeBoards(
    cache: AndroidOfflineCache,
    responses: AndroidHttpResponseCache,
): AndroidStatsLeaderboards? = withContext(Dispatchers.IO) {
    val api = VelviLinStatsApi(VelviLinHttp(responseCache = responses))
    // A failed leaderboard fetch ends the load with null, and nothing is cached.
    val leaders = api.fetchLeaderboardsRaw().getOrNull() ?: return@withContext null
    // The raw boards are saved before the clubs are requested, so a clubs failure still leaves
    // them cached.
    cache.save("stats", leaders)
    // Any clubs failure becomes an empty list, so the merge still runs on the parsed boards.
    val clubs = api.fetchConnectedClubsRaw().getOrNull()?.let(::parseConnectedClubs).orEmpty()
    mergeConnectedClubs(parseStatsLeaderboards(leaders), clubs)
}
