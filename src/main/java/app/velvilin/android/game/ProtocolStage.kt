package app.velvilin.android.game

/**
 * Private at top level, so only this file can use it.
 */
private enum class ProtocolStage { BestMoveReady, BestMovePick, LeavingMinute, ProtocolEntry }
