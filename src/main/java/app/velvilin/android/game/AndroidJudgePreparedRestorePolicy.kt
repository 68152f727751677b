/*
 * Decides whether a stored draft may be restored for the selected event. It needs a selection, a
 * complete prepared snapshot still in Setup, and context ids. The bindings of snapshot and
 * selection must match, and the listed lineup must still pass the seat and ownership rules. Any
 * missing or mismatched piece returns false.
 */
package app.velvilin.android.game

import app.velvilin.client.judge.JudgePreparedRosterPolicy
import app.velvilin.shared.SportsMafiaPhase

internal object AndroidJudgePreparedRestorePolicy {
    fun canRestore(state: AndroidJudgeSetupUiState): Boolean {
        val selectedEvent = state.selectedEvent ?: return false
        val draft = state.draft ?: return false
        if (!state.preparedSnapshotIsComplete || draft.currentPhase != SportsMafiaPhase.Setup) {
            return false
        }
        // Tournament context is read first, with event context as fallback, so an event draft's
        // eventId is what gets compared with the selected event's id.
        val tournamentId = draft.tournamentContext?.tournamentId ?: draft.eventContext?.eventId
            ?: return false
        val lineupId = draft.tournamentContext?.lineupId ?: draft.eventContext?.lineupId
            ?: return false
        val preparedGameId = draft.tournamentContext?.preparedGameId
            ?: draft.eventContext?.preparedGameId
            ?: return false
        val snapshotBinding = AndroidJudgeGameBinding.from(draft) ?: return false
        val selectedBinding = AndroidJudgeGameBinding.forSource(selectedEvent)
        // The snapshot must carry the selected club, source and tournament, and its id must equal
        // the prepared game id, as draft sets them.
        if (tournamentId != selectedEvent.id ||
            selectedEvent.clubId != snapshotBinding.clubId ||
            snapshotBinding.sourceId != selectedBinding.sourceId ||
            snapshotBinding.tournamentId != selectedBinding.tournamentId ||
            preparedGameId != draft.id
        ) {
            return false
        }
        // The lineup is re-checked with the same rules draft used, and must still point at this
        // game id.
        val lineup = state.preparedLineups.firstOrNull { it.id == lineupId } ?: return false
        return lineup.eventId == selectedEvent.id &&
            lineup.tournament == selectedEvent.tournament &&
            JudgePreparedRosterPolicy.ownsSetup(lineup.state, lineup.phase) &&
            lineup.gameId == draft.id &&
            AndroidJudgePreparedGame.validSeats(lineup)
    }
}
