/*
 * Two sealed cases, each keyed by player id; Points also carries a positive flag.
 */
package app.velvilin.android.game

sealed interface AndroidJudgeResultEditor {
    data class Player(val playerId: String) : AndroidJudgeResultEditor
    data class Points(val playerId: String, val positive: Boolean) : AndroidJudgeResultEditor
}
