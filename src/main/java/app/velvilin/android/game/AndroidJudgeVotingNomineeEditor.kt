/*
 * Edits the nominee list for the current vote. updateNominees either sends the new list at once or
 * parks it in pendingNominees; confirm later sends the parked list and cancel drops it. Revote
 * mode, the baseline list and the action kind are fixed from the single snapshot the editor is
 * built with, so a new editor is needed when the game changes.
 */
package app.velvilin.android.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaVotingReducer

// Holds the nominee editing state (nominee replacement, add-nominee picker, pending
// confirmation) and emits UpdateVotingNominees / UpdateRevoteNominees actions.
internal class AndroidJudgeVotingNomineeEditor(
    private val game: SportsMafiaGameSnapshot,
    private val onAction: (SportsMafiaGameAction) -> Unit,
) {
    var replacing by mutableStateOf<String?>(null)
    var addingNominees by mutableStateOf(false)
    var pendingNominees by mutableStateOf<List<String>?>(null)
        private set

    /**
     * An empty revote list counts as no revote, so updates then use UpdateVotingNominees.
     */
    private val revote = game.revoteNomineeIds?.takeIf { it.isNotEmpty() }
    private val currentNominees = SportsMafiaVotingReducer.activeNomineeIds(game)
    private val updateAction =
        if (revote == null) SportsMafiaGameActionKind.UpdateVotingNominees
        else SportsMafiaGameActionKind.UpdateRevoteNominees

    fun updateNominees(next: List<String>) {
        // An unchanged list returns without setting a pending confirmation or emitting anything.
        if (next == currentNominees) return
        // Changing nominees while votes exist needs confirmation first.
        if ((game.votingVotesByPlayerId ?: emptyMap()).values.any { it > 0 }) {
            pendingNominees = next
        } else {
            emit(next)
        }
    }

    fun confirm() {
        // Does nothing when no confirmation is pending.
        val pending = pendingNominees ?: return
        pendingNominees = null
        emit(pending)
    }

    fun cancel() {
        pendingNominees = null
    }

    private fun emit(ids: List<String>) = onAction(
        SportsMafiaGameAction(kind = updateAction, playerIds = ids),
    )
}
