/*
 * Calls the judge endpoints for events, tournaments, lineups and lineup claiming, building a fresh
 * VelviLinHttp on every call whose token provider returns the caller's token, so no client state
 * is shared between calls. Each body goes to the matching parser in
 * AndroidJudgePreparedGamesApiKt, and runCatching turns request or parse exceptions into a failed
 * Result.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import org.json.JSONObject

class AndroidJudgePreparedGamesApi {
    fun events(clubId: String, token: String): Result<List<AndroidJudgeEvent>> = runCatching {
        parsePreparedJudgeEvents(VelviLinHttp(tokenProvider = { token }).get(
            "/v1/judge/events?clubId=" + encode(clubId),
        ))
    }

    fun lineups(clubId: String, eventId: String, token: String): Result<List<AndroidJudgePreparedLineup>> = runCatching {
        parsePreparedJudgeLineups(VelviLinHttp(tokenProvider = { token }).get(
            "/v1/judge/events/${encode(eventId)}/lineups?clubId=${encode(clubId)}",
        ))
    }

    fun tournaments(clubId: String, token: String): Result<List<AndroidJudgeEvent>> = runCatching {
        parsePreparedJudgeTournaments(VelviLinHttp(tokenProvider = { token }).get(
            "/v1/judge/tournaments?clubId=${encode(clubId)}&includeOwn=true",
        ))
    }

    /**
     * Tournament events use the tournament lineups path; all other events delegate to the
     * club-event overload above.
     */
    fun lineups(event: AndroidJudgeEvent, token: String): Result<List<AndroidJudgePreparedLineup>> =
        if (!event.tournament) lineups(event.clubId, event.id, token) else runCatching {
            parsePreparedJudgeLineups(VelviLinHttp(tokenProvider = { token }).get(
                "/v1/judge/tournaments/${encode(event.id)}/lineups?clubId=${encode(event.clubId)}",
            ))
        }

    /**
     * Posts the club id as a JSON body and expects the updated lineup under the "lineup" key of
     * the response.
     */
    fun claim(clubId: String, lineupId: String, token: String): Result<AndroidJudgePreparedLineup> = runCatching {
        val body = VelviLinHttp(tokenProvider = { token }).postJson(
            "/v1/judge/lineups/${encode(lineupId)}/claim",
            JSONObject().put("clubId", clubId),
        )
        parsePreparedJudgeLineup(JSONObject(body).getJSONObject("lineup"))
    }

    /**
     * Form encoding, so a space becomes "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
