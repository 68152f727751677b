/*
 * Turns a game snapshot into a drawn result and answers draw questions about it: after apply marks
 * the draw and zeroes the points, pointBreakdown gives an all-zero breakdown and canEditPoints
 * reports false.
 */
package app.velvilin.shared

object SportsMafiaDrawResultReducer {
    fun apply(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot {
        val zeroPoint = 0.0
        val zeroBreakdown = game.players.associate { player -> player.id to zeroPoint }
        // A draw resets every player's points to zero in all three point maps.
        return game.copy(
            winningTeam = SportsMafiaWinningTeam.Draw,
            bonusPointsByPlayerId = zeroBreakdown,
            positivePointsByPlayerId = zeroBreakdown,
            negativePointsByPlayerId = zeroBreakdown,
        )
    }

    /**
     * Returns null for any game that is not a draw, so a non-null result alone signals a draw.
     */
    fun pointBreakdown(game: SportsMafiaGameSnapshot): SportsMafiaProtocolPointBreakdown? =
        if (game.winningTeam == SportsMafiaWinningTeam.Draw) {
            SportsMafiaProtocolPointBreakdown(0.0, 0.0, 0.0, 0.0)
        } else {
            null
        }

    fun canEditPoints(game: SportsMafiaGameSnapshot): Boolean = game.winningTeam != SportsMafiaWinningTeam.Draw
}
