/*
 * Turns game saves and broadcast patches into live events and posts them, keeping each game's
 * sequence counter in SharedPreferences and the last fully posted snapshot in memory. afterSave
 * builds events from that snapshot and the new one, while afterPatch uses the patch fields and the
 * last known phase. runCatching swallows any exception.
 */
package app.velvilin.android.game

import android.content.SharedPreferences

import app.velvilin.shared.SportsMafiaGameSnapshot

/** Best-effort: ошибки отправки событий не пробрасываются. */
internal class AndroidJudgeLivePoster(
    private val memory: SharedPreferences,
    private val post: (gameId: String, event: AndroidJudgeLiveEvent) -> Result<Unit>,
) {
    private var last: SportsMafiaGameSnapshot? = null

    fun afterSave(snapshot: SportsMafiaGameSnapshot, rolesVisible: Boolean) {
        runCatching {
            val key = seqKey(snapshot.id)
            val sequence = memory.getInt(key, 0)
            val batch = androidJudgeLiveEvents(
                last,
                snapshot,
                rolesVisible,
                sequence,
            )
            // The stored snapshot only moves on once the whole batch posts, so a failed batch is
            // rebuilt against the same earlier snapshot.
            if (send(snapshot.id, batch)) last = snapshot
        }
    }

    fun afterPatch(gameId: String, liveStatus: String?, rolesVisible: Boolean?) {
        runCatching {
            val batch = androidJudgeBroadcastEvents(
                gameId,
                liveStatus,
                rolesVisible,
                last?.takeIf { it.id == gameId }?.currentPhase,
                memory.getInt(seqKey(gameId), 0),
            )
            send(gameId, batch)
        }
    }

    private fun send(gameId: String, batch: AndroidJudgeLiveBatch): Boolean {
        // Stops at the first failed post without saving the sequence, so events already sent get
        // the same ids when rebuilt.
        for (event in batch.events) if (post(gameId, event).isFailure) return false
        if (batch.nextSequence != memory.getInt(seqKey(gameId), 0)) {
            memory.edit().putInt(seqKey(gameId), batch.nextSequence).apply()
        }
        return true
    }

    private fun seqKey(gameId: String) = "live-seq:$gameId"
}
