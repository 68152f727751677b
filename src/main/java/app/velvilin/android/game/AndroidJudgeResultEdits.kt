/*
 * Applies judge edits to a completed game and sends every result through one gate. Each edit reads
 * the current snapshot, derives a new one and hands it to persist. Persist saves it to the store,
 * schedules it, then reports it through onSaved, always in that order.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot

internal class AndroidJudgeResultEdits(
    private val store: AndroidSportsMafiaGameStore,
    private val currentGame: () -> SportsMafiaGameSnapshot,
    private val blocked: () -> Boolean,
    private val onBlocked: () -> Unit,
    private val schedule: (SportsMafiaGameSnapshot) -> Unit,
    private val onSaved: (SportsMafiaGameSnapshot) -> Unit,
) {
    fun points(playerId: String, positive: Boolean, value: Double) {
        persist(AndroidJudgeCompletedGame.points(currentGame(), playerId, positive, value))
    }

    fun player(
        playerId: String,
        name: String,
        sourceUserId: String?,
    ) {
        persist(AndroidJudgeCompletedGame.player(currentGame(), playerId, name, sourceUserId))
    }

    fun protocolNotes(text: String) {
        val currentGame = currentGame()
        // Notes are keyed by the final-speech player. If none is set, the edit returns before
        // persist, so onBlocked never fires.
        val finalSpeechPlayerId = currentGame.finalSpeechPlayerId ?: return
        persist(
            currentGame.copy(
                finalSpeechNotesByPlayerId = (currentGame.finalSpeechNotesByPlayerId ?: emptyMap()) +
                    (finalSpeechPlayerId to text),
            ),
        )
    }

    private fun persist(game: SportsMafiaGameSnapshot?) {
        // The blocked check runs before the null check, so a blocked edit reports onBlocked even
        // when no new snapshot was produced.
        if (blocked()) {
            onBlocked()
            return
        }
        // A null snapshot means there is nothing to save, so it is skipped without saving,
        // scheduling or reporting.
        val nextSnapshot = game ?: return
        store.saveGameSnapshot(nextSnapshot)
        schedule(nextSnapshot)
        onSaved(nextSnapshot)
    }
}
