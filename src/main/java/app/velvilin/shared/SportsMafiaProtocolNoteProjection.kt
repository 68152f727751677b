/*
 * Lists the ids of players, in seat order, whose final-speech notes pass the protocol-note check,
 * and reports whether any such player or any best-move entry exists.
 */
package app.velvilin.shared

object SportsMafiaProtocolNoteProjection {
    fun playerIds(game: SportsMafiaGameSnapshot): List<String> =
        game.players
            .sortedBy { it.seatNumber }
            .filter { player ->
                SportsMafiaProtocolSummaryRules.hasProtocolNote(
                    game.finalSpeechNotesByPlayerId?.get(player.id).orEmpty(),
                )
            }
            .map { it.id }

    fun hasEntries(game: SportsMafiaGameSnapshot): Boolean =
        SportsMafiaBestMoveRules.entries(game).isNotEmpty() || playerIds(game).isNotEmpty()
}
