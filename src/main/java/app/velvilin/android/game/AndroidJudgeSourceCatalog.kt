/*
 * Builds the judge's event list and rechecks a chosen source against the prepared-games API. fetch
 * makes three requests in order, and any failure aborts the whole result. validate re-reads only
 * the list that matches the source's kind.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePreparedGamesApi
import app.velvilin.android.network.VelviLinJudgeEventsApi

/** Combines the club's judge events from the events API with prepared events and tournaments. */
internal class AndroidJudgeSourceCatalog(
    private val prepared: AndroidJudgePreparedGamesApi
) {
    fun fetch(club: String, token: String): Result<List<AndroidJudgeEvent>> =
        runCatching {
        val mafiaTimer = VelviLinJudgeEventsApi()
            .fetchEvents(token)
            .getOrThrow()
            .filter { it.clubId == club }
        val events = prepared.events(club, token).getOrThrow()
        val tournaments = prepared.tournaments(club, token).getOrThrow()
        AndroidJudgeSetupProjection.mergeEvents(events, mafiaTimer) + tournaments
    }

    fun validate(source: AndroidJudgeEvent, token: String): Result<Boolean> {
        val current = if (source.tournament) {
            prepared.tournaments(source.clubId, token)
        } else {
            prepared.events(source.clubId, token)
        }
        // A missing or cancelled source yields false, while a request failure stays a failure
        // rather than false.
        return current.map { events ->
            events.any { it.id == source.id && it.status != "cancelled" }
        }
    }
}
