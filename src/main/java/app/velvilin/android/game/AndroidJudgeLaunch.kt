/*
 * Decides which game snapshot the judge screen starts with by checking sources in a fixed priority
 * and returning at the first hit. The order is: a restored id, a finished saved game named in the
 * intent, a training game for debug or training intents, a stored game by id, a new event game,
 * the first unfinished stored game, the first finished one, and finally a default training game.
 * Each lookup reloads snapshots from the store. An id that matches nothing falls through to the
 * next source.
 */
package app.velvilin.android.game

import android.content.Intent
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase

object AndroidJudgeLaunch {
    const val DEBUG_ACTION = "app.velvilin.android.DEBUG_JUDGE"
    const val EXTRA_SAVED_GAME_ID = "savedGameId"

    fun initialGame(
        intent: Intent,
        store: AndroidSportsMafiaGameStore,
        restoredGameId: String? = null,
    ): SportsMafiaGameSnapshot {
        // Checked first so a restored id wins over anything the intent asks for. It matches a game
        // in any phase.
        restoredGameId
            ?.let { gameId -> store.loadGameSnapshots().firstOrNull { it.id == gameId } }
            ?.let { return it }

        // Only matches a game in the Result phase. A saved id that points at an unfinished game
        // falls through.
        intent.getStringExtra(EXTRA_SAVED_GAME_ID)
            ?.let { gameId -> store.loadGameSnapshots().firstOrNull { it.id == gameId && it.currentPhase == SportsMafiaPhase.Result } }
            ?.let { return it }

        // This branch returns before gameId or eventId are read, so those extras are ignored for
        // training or debug intents.
        if (intent.action == DEBUG_ACTION || intent.getBooleanExtra("training", false)) {
            val phase = intent.getStringExtra("phase")
                ?.let { rawPhase -> runCatching { SportsMafiaPhase.valueOf(rawPhase) }.getOrNull() }
            val beginSplit = intent.getBooleanExtra("split", false)
            val beginAllOut = intent.getBooleanExtra("allOut", false)
            val beginProtocol = intent.getBooleanExtra("protocol", false)
            val skipNight = intent.getBooleanExtra("skip", false)
            // An explicit phase wins. Otherwise protocol beats split and allOut; for example,
            // protocol=true with split=true gives ProtocolPhase.
            val resolvedPhase = phase ?: when {
                beginProtocol -> SportsMafiaPhase.ProtocolPhase
                beginSplit || beginAllOut -> SportsMafiaPhase.Voting
                else -> SportsMafiaPhase.DayDiscussion
            }
            return AndroidJudgeGameFactory.trainingGame(
                resolvedPhase,
                beginSplit,
                beginAllOut,
                beginProtocol,
                skipNight,
            )
        }

        intent.getStringExtra("gameId")
            ?.let { gameId -> store.loadGameSnapshots().firstOrNull { it.id == gameId } }
            ?.let { return it }

        intent.getStringExtra("eventId")?.let { eventId ->
            val title = intent.getStringExtra("title").orEmpty()
            val clubId = intent.getStringExtra("clubId")
            val names = intent.getStringArrayExtra("names")?.toList().orEmpty()
            return AndroidJudgeGameStart.eventGame(title, clubId, eventId, names)
        }

        // Prefers an in-progress game over a finished one. With no stored games at all, a default
        // training game is returned.
        return store.loadGameSnapshots().firstOrNull { it.currentPhase != SportsMafiaPhase.Result }
            ?: store.loadGameSnapshots().firstOrNull { it.currentPhase == SportsMafiaPhase.Result }
            ?: AndroidJudgeGameFactory.trainingGame()
    }
}
