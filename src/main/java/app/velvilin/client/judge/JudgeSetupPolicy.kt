/*
 * Picks the open events a judge can set up and decides whether setup may begin. Events are grouped
 * into local gaming days. Current-night events are ranked with unfinished games first.
 * Availability reports the first failed precondition as a string blocker.
 */
package app.velvilin.client.judge

import kotlin.math.abs

object JudgeSetupPolicy {
    // A gaming day runs from 06:00 to 06:00 local time.
    fun gamingDay(epochMillis: Long, utcOffsetSeconds: Int): Long =
        ((epochMillis + utcOffsetSeconds * 1_000L) - SIX_HOURS_MS)
            .floorDiv(DAY_MS)

    fun isCurrentNight(
        event: JudgeSetupEvent,
        nowMillis: Long,
    ): Boolean {
        // An event with no scheduled start never counts as the current night.
        val scheduledAt = event.scheduledAtMillis ?: return false
        // Each side uses its own offset, so a DST change still compares local days. For example,
        // 05:00 local minus six hours gives 23:00 of the previous day, so it counts toward the
        // prior night.
        return gamingDay(scheduledAt, event.utcOffsetAtStartSeconds) ==
            gamingDay(nowMillis, event.utcOffsetNowSeconds)
    }

    /**
     * A live-game flag decides alone. Otherwise the status matches case-insensitively, and a null
     * status gives false.
     */
    fun hasUnfinishedGame(
        hasLiveGame: Boolean,
        liveStatus: String?,
    ): Boolean = hasLiveGame || liveStatus?.lowercase() in UNFINISHED_GAME_STATUSES

    fun isOpen(event: JudgeSetupEvent): Boolean =
        event.status.lowercase() !in FINISHED_EVENT_STATUSES

    /**
     * Sorting puts unfinished games first, because false sorts before true. It then orders by
     * distance of the start from now, then by id. A null start counts as distance zero.
     */
    fun currentEvents(
        events: List<JudgeSetupEvent>,
        nowMillis: Long,
    ): List<JudgeSetupEvent> = events
        .filter { event ->
            isOpen(event) && isCurrentNight(event, nowMillis)
        }.sortedWith(
            compareBy<JudgeSetupEvent> { !it.hasUnfinishedGame }
                .thenBy { abs((it.scheduledAtMillis ?: nowMillis) - nowMillis) }
                .thenBy { it.id },
        )

    /**
     * Sorting is newest first. An unscheduled event goes last through Long.MIN_VALUE, and ties are
     * broken by id.
     */
    fun unfinishedEvents(events: List<JudgeSetupEvent>): List<JudgeSetupEvent> = events
        .filter { isOpen(it) && it.hasUnfinishedGame }
        .sortedWith(
            compareByDescending<JudgeSetupEvent> { it.scheduledAtMillis ?: Long.MIN_VALUE }
                .thenBy { it.id },
        )

    fun availability(
        projection: JudgeSetupProjection,
        isPreparing: Boolean,
        preparationBlocked: Boolean,
        scopeMatches: Boolean,
    ): JudgeSetupAvailability {
        // Checks run in priority order, so only the first failed condition is reported.
        val blocker = when {
            !projection.hasJudgeAccess -> "accessRequired"
            projection.clubId.isNullOrBlank() -> "clubRequired"
            !scopeMatches -> "scopeChanged"
            isPreparing -> "preparing"
            preparationBlocked -> "preparationBlocked"
            else -> null
        }
        return JudgeSetupAvailability(
            blocker == null,
            blocker,
        )
    }

    private const val DAY_MS = 86_400_000L
    private const val SIX_HOURS_MS = 21_600_000L
    private val FINISHED_EVENT_STATUSES = setOf("completed", "cancelled")
    private val UNFINISHED_GAME_STATUSES = setOf("live", "paused")
}
