/*
 * Converts Android judge events to the shared judge-setup model and asks the session to project
 * them. Each event is converted with the same nowMillis the projection uses, so current zone
 * offsets match the projection's clock. mergeEvents can combine prepared and ordinary event lists
 * beforehand, with prepared entries taking precedence.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.client.judge.JudgeSetupEvent
import app.velvilin.client.judge.JudgeSetupPolicy
import app.velvilin.client.judge.JudgeSetupProjection
import app.velvilin.client.judge.JudgeSetupSession
import java.time.Instant
import java.time.ZoneId

internal object AndroidJudgeSetupProjection {
    fun project(
        events: List<AndroidJudgeEvent>,
        session: JudgeSetupSession,
        nowMillis: Long,
        hasJudgeAccess: Boolean,
    ): JudgeSetupProjection =
        session.project(events.map { toShared(it, nowMillis) }, nowMillis, hasJudgeAccess)

    fun mergeEvents(
        prepared: List<AndroidJudgeEvent>,
        ordinary: List<AndroidJudgeEvent>,
    ): List<AndroidJudgeEvent> {
        // A prepared event keeps its own fields but gains hasLiveGame if the ordinary event with
        // the same id has it. distinctBy then keeps the first occurrence, so ordinary duplicates
        // of prepared ids are dropped.
        val existingByID = ordinary.associateBy { it.id }
        return (
            prepared.map { prepared ->
                prepared.copy(
                    hasLiveGame = prepared.hasLiveGame || existingByID[prepared.id]?.hasLiveGame == true,
                )
            } + ordinary
        ).distinctBy { it.id }
    }

    internal fun toShared(event: AndroidJudgeEvent, nowMillis: Long): JudgeSetupEvent {
        val startsAt = runCatching { Instant.parse(event.scheduledAt) }.getOrNull()
        // An invalid zone name falls back to Europe/Moscow. An unparsable start time gives a null
        // start and a zero start offset.
        val eventZone = runCatching { ZoneId.of(event.timezone) }
            .getOrDefault(ZoneId.of("Europe/Moscow"))
        val eventOffset = startsAt?.let { eventZone.rules.getOffset(it).totalSeconds } ?: 0
        val currentOffset = eventZone.rules.getOffset(Instant.ofEpochMilli(nowMillis)).totalSeconds
        return JudgeSetupEvent(
            id = event.id,
            clubId = event.clubId,
            scheduledAtMillis = startsAt?.toEpochMilli(),
            utcOffsetAtStartSeconds = eventOffset,
            utcOffsetNowSeconds = currentOffset,
            status = event.status,
            hasUnfinishedGame = JudgeSetupPolicy.hasUnfinishedGame(event.hasLiveGame, liveStatus = null),
        )
    }
}
