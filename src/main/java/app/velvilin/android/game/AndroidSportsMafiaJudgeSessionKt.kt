/*
 * Creates a judge session whose game-change callback saves the new snapshot through this store,
 * then schedules it on the remote sync when one is given.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaJudgeSession

fun AndroidSportsMafiaGameStore.createJudgeSession(
    initialGame: SportsMafiaGameSnapshot,
    remoteSync: AndroidJudgeRemoteSync? = null,
): SportsMafiaJudgeSession =
    SportsMafiaJudgeSession(
        initialGame = initialGame,
        onGameChanged = { game ->
            saveGameSnapshot(game)
            remoteSync?.schedule(game)
        },
    )
