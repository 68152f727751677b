/*
 * Fetches up to fifty judge game events with a fixed token and returns failures inside a Result.
 */
package app.velvilin.android.network

class VelviLinJudgeEventsApi {
    fun fetchEvents(token: String): Result<List<AndroidJudgeEvent>> {
        return runCatching {
            parseJudgeEvents(
                VelviLinHttp(tokenProvider = { token }).get("/v1/me/judge-game-events?limit=50"),
            )
        }
    }
}
