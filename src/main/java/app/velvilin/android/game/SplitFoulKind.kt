package app.velvilin.android.game

/**
 * The foul tabs of the split-speech panel.
 */
internal enum class SplitFoulKind { Foul, Small, Big }
