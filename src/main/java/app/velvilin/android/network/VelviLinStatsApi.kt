/*
 * Fetches leaderboards and then adds connected clubs to them. Both use raw JSON calls wrapped in
 * Result.
 */
package app.velvilin.android.network

class VelviLinStatsApi(private val http: VelviLinHttp = VelviLinHttp()) {
    fun fetchLeaderboardsRaw(limit: Int = 30): Result<String> =
        runCatching { http.get("/v1/stats/leaderboards?limit=$limit") }

    fun fetchConnectedClubsRaw(): Result<String> =
        runCatching { http.get("/v1/clubs/connected") }

    fun fetchLeaderboards(limit: Int = 30): Result<AndroidStatsLeaderboards> =
        fetchLeaderboardsRaw(limit).map { raw ->
            val base = parseStatsLeaderboards(raw)
            // The clubs call runs only after the leaderboard fetch succeeds. If the clubs call
            // fails, the leaderboards still succeed with an empty club list merged in.
            val clubsRaw = fetchConnectedClubsRaw().getOrNull()
            val clubs = clubsRaw?.let { parseConnectedClubs(it) }.orEmpty()
            mergeConnectedClubs(base, clubs)
        }
}
