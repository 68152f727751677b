/*
 * Holds at most one judge discipline action that would eliminate a player, until it is confirmed
 * or cancelled. request dry-runs the action through SportsMafiaGameActionReducer and records a
 * pending entry only when the target goes from alive to eliminated. Every change to pending is
 * reported through onPendingChanged. confirmPending always clears the entry. It hands the entry
 * back only when the current snapshot and phase still match those at request time.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameActionReducer
import app.velvilin.shared.SportsMafiaGameSnapshot

class AndroidJudgeDisciplineConfirmation(
    private val onPendingChanged: (AndroidJudgePendingDiscipline?) -> Unit = {},
) {
    var pending: AndroidJudgePendingDiscipline? = null
        private set

    // Foul adjustments and manual removals need confirmation only when applying them
    // would turn the target player from alive to eliminated.
    fun request(
        game: SportsMafiaGameSnapshot,
        action: SportsMafiaGameAction,
    ): AndroidJudgePendingDiscipline? {
        // A second request made while one is waiting returns null and does not replace the first.
        if (pending != null) {
            return null
        }
        if (action.kind !in disciplineActions && action.kind != SportsMafiaGameActionKind.RemovePlayer) {
            return null
        }
        val playerId = action.playerId ?: return null
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        // This is a dry run: the outcome is only inspected and is never kept. A null outcome means
        // no confirmation is needed.
        val outcome = SportsMafiaGameActionReducer.reduce(game, action)
        val next = outcome?.game ?: return null
        val nextPlayer = next.players.firstOrNull { it.id == playerId } ?: return null
        // Only an alive-to-eliminated change needs confirmation. A foul that leaves the player
        // alive, or any action on a player who is already eliminated, returns null.
        if (!player.isAlive || nextPlayer.isAlive) {
            return null
        }
        val manual = action.kind == SportsMafiaGameActionKind.RemovePlayer
        // The reason text completes a Russian phrase, and all technical foul kinds share one
        // wording.
        val reason = when {
            manual -> "ручному снятию с игры"
            action.kind == SportsMafiaGameActionKind.AdjustFoul -> "дисквалификацию по обычным фолам"
            else -> "дисквалификацию по техническим фолам"
        }
        val pending = AndroidJudgePendingDiscipline(
            gameAtRequest = game,
            action = action,
            playerId = playerId,
            playerName = player.name,
            seatNumber = player.seatNumber,
            phase = game.currentPhase,
            trigger = reason,
            isManualRemoval = manual,
        )
        // Pending is stored before the listener runs, so a listener that reads pending sees the
        // new entry.
        this.pending = pending
        onPendingChanged(pending)
        return pending
    }

    fun cancel() {
        pending = null
        onPendingChanged(null)
    }

    // Yields the action only when the pending request is still valid; otherwise it returns null.
    fun confirm(currentGame: SportsMafiaGameSnapshot): SportsMafiaGameAction? = confirmPending(currentGame)?.action

    // The pending request is dropped either way; it is returned only if the game has not changed since it was made.
    fun confirmPending(currentGame: SportsMafiaGameSnapshot): AndroidJudgePendingDiscipline? {
        val pending = pending ?: return null
        // The entry is cleared first, so a stale request is discarded even when it fails the check
        // below.
        cancel()
        // Any change in the game after the request, such as another foul, breaks the equality.
        // Then this returns null and the judge must request again.
        return pending.takeIf { it.gameAtRequest == currentGame && pending.phase == currentGame.currentPhase }
    }

    private companion object {
        /**
         * RemovePlayer is checked apart from this set in request. This set holds only the
         * foul-adjustment kinds.
         */
        val disciplineActions = setOf(
            SportsMafiaGameActionKind.AdjustFoul,
            SportsMafiaGameActionKind.AdjustTechnicalFoul,
            SportsMafiaGameActionKind.AdjustSmallTechnicalFoul,
            SportsMafiaGameActionKind.AdjustBigTechnicalFoul,
        )
    }
}
