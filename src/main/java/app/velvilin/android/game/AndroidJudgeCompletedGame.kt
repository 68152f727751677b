/*
 * Guards edits to a finished game's snapshot. Each function forwards to
 * SportsMafiaCompletedGameReducer only while the game is in the Result phase, and otherwise
 * returns null so callers can tell the edit was refused. Point values are cleaned up before being
 * passed on.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaCompletedGameReducer
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import kotlin.math.max
import kotlin.math.round

internal object AndroidJudgeCompletedGame {
    fun points(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        positive: Boolean,
        value: Double,
    ): SportsMafiaGameSnapshot? =
        if (game.currentPhase != SportsMafiaPhase.Result || !value.isFinite()) {
            // NaN and infinities are refused here, because clamping and rounding would pass them
            // through unchanged.
            null
        } else {
            // Clamp to non-negative and round to one decimal place.
            val rounded = round(max(0.0, value) * 10) / 10
            // For example, -3.0 becomes 0.0 and 2.46 becomes 2.5; the flag decides which tally
            // receives the value.
            if (positive) {
                SportsMafiaCompletedGameReducer.setPositivePoints(game, playerId, rounded)
            } else {
                SportsMafiaCompletedGameReducer.setNegativePoints(game, playerId, rounded)
            }
        }

    fun player(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        name: String,
        sourceUserId: String?,
    ): SportsMafiaGameSnapshot? =
        if (game.currentPhase != SportsMafiaPhase.Result) {
            // As with points, player details can only be edited once the game has reached Result.
            null
        } else {
            SportsMafiaCompletedGameReducer.updatePlayer(game, playerId, name, sourceUserId)
        }
}
