/*
 * Creates a judge session whose update callback saves each game locally, then schedules remote
 * sync when one is supplied.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaJudgeSession

fun createJudgeSession(
    store: AndroidSportsMafiaGameStore,
    initialGame: SportsMafiaGameSnapshot,
    remoteSync: AndroidJudgeRemoteSync? = null,
): SportsMafiaJudgeSession = SportsMafiaJudgeSession(initialGame) { game ->
    store.saveGameSnapshot(game)
    remoteSync?.schedule(game)
}
