package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot

/**
 * The steps of a final speech in the protocol phase.
 */
internal enum class ProtocolStage { BestMoveReady, BestMovePick, LeavingMinute, ProtocolEntry }

/**
 * Read from the snapshot the same way the final-speech reducer gates its actions: the best-move
 * holder first gets the 20-second pick, then the 60-second leaving minute; any other speech is the
 * 15-second protocol.
 */
internal fun protocolStage(game: SportsMafiaGameSnapshot): ProtocolStage = when {
    game.isFinalSpeechTimerStarted != true && game.bestMovePlayerId == game.finalSpeechPlayerId -> ProtocolStage.BestMoveReady
    game.isFinalSpeechTimerStarted == true && game.speechDuration == 20.0 -> ProtocolStage.BestMovePick
    game.isFinalSpeechTimerStarted == true && game.speechDuration == 60.0 -> ProtocolStage.LeavingMinute
    else -> ProtocolStage.ProtocolEntry
}
