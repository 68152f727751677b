/*
 * Holds a resulting foul-motion state together with the slot numbers added and removed by the
 * change; both lists default to empty.
 */
package app.velvilin.android.game

data class AndroidJudgeFoulMotionTransition(
    val state: AndroidJudgeFoulMotionState,
    val addedSlots: List<Int> = emptyList(),
    val removedSlots: List<Int> = emptyList(),
)
