/*
 * Remembers the last foul count seen for an identity and turns each new observation into the slots
 * to animate as filling or clearing. Counts are clamped to the four slots, and a change of
 * identity restarts without listing any slot changes.
 */
package app.velvilin.android.game

import kotlin.ranges.until

data class AndroidJudgeFoulMotionState(
    val identity: String,
    val count: Int,
) {
    fun observe(identity: String, count: Int): AndroidJudgeFoulMotionTransition {
        val normalizedCount = count.coerceIn(0, SLOT_COUNT)
        // A different identity starts fresh with empty slot lists, so switching players does not
        // animate the difference.
        if (identity != this.identity) {
            return AndroidJudgeFoulMotionTransition(
                state = start(identity, normalizedCount),
            )
        }

        // With a previous count of 1 and a new count of 3, slots [1, 2] are filled. Going from 3
        // back to 1 clears [1, 2].
        val previousCount = this.count.coerceIn(0, SLOT_COUNT)
        return AndroidJudgeFoulMotionTransition(
            state = start(identity, normalizedCount),
            addedSlots = if (normalizedCount > previousCount) {
                (previousCount until normalizedCount).toList()
            } else {
                emptyList()
            },
            removedSlots = if (normalizedCount < previousCount) {
                (normalizedCount until previousCount).toList()
            } else {
                emptyList()
            },
        )
    }

    companion object {
        private const val SLOT_COUNT = 4

        fun start(identity: String, count: Int): AndroidJudgeFoulMotionState =
            AndroidJudgeFoulMotionState(
                identity = identity,
                count = count.coerceIn(0, SLOT_COUNT),
            )
    }
}
