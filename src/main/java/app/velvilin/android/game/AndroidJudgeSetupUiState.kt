/*
 * Holds the judge setup screen as one immutable snapshot: the club and event choice, loading and
 * error flags, the roster, the player search, the seat swap and the prepared-lineup preview. The
 * getters look up stored event ids in events and keep only events of the selected club.
 * canOpenTable is computed once, in the primary constructor, by JudgeSetupProjection.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.AndroidJudgePreparedLineup
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.client.judge.JudgeSetupProjection
import app.velvilin.shared.SportsMafiaGameSnapshot

/**
 * The canOpenTable default treats either roster or prepared-lineup loading as loading, and it
 * passes fixed preparationBlocked false and scopeMatches true, so the isPreviewOnly and
 * currentJudgeName fields never change it. copy() takes the existing canOpenTable as its default
 * and does not recompute it.
 */
data class AndroidJudgeSetupUiState(
    val hasJudgeAccess: Boolean = false,
    val currentJudgeName: String = "",
    val isPreviewOnly: Boolean = false,
    val clubs: List<AndroidClubRole> = emptyList(),
    val selectedClubId: String? = null,
    val events: List<AndroidJudgeEvent> = emptyList(),
    val selectedEventId: String? = null,
    val hasExplicitEventSelection: Boolean = false,
    val currentEventIds: List<String> = emptyList(),
    val unfinishedEventIds: List<String> = emptyList(),
    val localContinuationEventIds: Set<String> = emptySet(),
    val loading: Boolean = false,
    val error: String? = null,
    val savedResults: List<SportsMafiaGameSnapshot> = emptyList(),
    val draft: SportsMafiaGameSnapshot? = null,
    val activeGame: SportsMafiaGameSnapshot? = null,
    val loadingRoster: Boolean = false,
    val rosterError: String? = null,
    val eventRoster: List<AndroidJudgeEventRosterEntry> = emptyList(),
    val eventRosterLoading: Boolean = false,
    val eventRosterError: String? = null,
    val activeSearchSeat: Int? = null,
    val suggestions: List<AndroidJudgePlayerSuggestion> = emptyList(),
    val playerProfilesById: Map<String, AndroidJudgePlayerSuggestion> = emptyMap(),
    val searching: Boolean = false,
    val searchFailed: Boolean = false,
    val swapSeat: Int? = null,
    val confirmNewGame: Boolean = false,
    val preparedLineups: List<AndroidJudgePreparedLineup> = emptyList(),
    val preparedSnapshotIsComplete: Boolean = false,
    val previewPreparedId: String? = null,
    val confirmPrepared: Boolean = false,
    val loadingPrepared: Boolean = false,
    val setupNotice: String? = null,
    val preparedSeatsBaseline: SportsMafiaGameSnapshot? = null,
    val requestSelectionAfterPrepared: Boolean = false,
    val selectedRosterEntryId: String? = null,
    val manualRosterEntries: List<AndroidJudgeEventRosterEntry> = emptyList(),
    val publishing: Boolean = false,
    val published: Boolean = false,
    val publishError: String? = null,
    val canCreate: Boolean = false,
    val previewPreparedError: String? = null,
    val submitting: Boolean = false,
    /** Derived from the club and event selection, judge access and the loading state. */
    val canOpenTable: Boolean = JudgeSetupProjection(
        clubId = selectedClubId,
        hasJudgeAccess = hasJudgeAccess,
        currentEventIds = currentEventIds,
        unfinishedEventIds = unfinishedEventIds,
        selectedEventId = selectedEventId,
        hasExplicitSelection = hasExplicitEventSelection,
    ).availability(
        isPreparing = loadingRoster || loadingPrepared,
        preparationBlocked = false,
        scopeMatches = true,
    ).canOpenTable,
) {
    // Returns the same list as currentEvents, so unfinished events that are not current are left
    // out.
    val visibleEvents: List<AndroidJudgeEvent>
        get() = currentEvents

    // Keeps the order of currentEventIds and drops ids with no event in the selected club: ids [a,
    // b], where b belongs to another club, yield only event a.
    val currentEvents: List<AndroidJudgeEvent>
        get() = currentEventIds.mapNotNull { id -> events.firstOrNull { it.id == id && it.clubId == selectedClubId } }

    // Uses the same club-filtered lookup as currentEvents, applied to unfinishedEventIds.
    val unfinishedEvents: List<AndroidJudgeEvent>
        get() = unfinishedEventIds.mapNotNull { id -> events.firstOrNull { it.id == id && it.clubId == selectedClubId } }

    // Null when selectedEventId matches no event of the selected club, for example after a club
    // change that keeps the old event id.
    val selectedEvent: AndroidJudgeEvent?
        get() = events.firstOrNull { it.id == selectedEventId && it.clubId == selectedClubId }

    // Evaluated on each read, with the whole state passed to the policy.
    val canRestorePreparedSeats: Boolean
        get() = AndroidJudgePreparedRestorePolicy.canRestore(this)
}
