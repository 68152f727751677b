/*
 * Pairs built events with the sequence number to store once they post.
 */
package app.velvilin.android.game

internal data class AndroidJudgeLiveBatch(
    val events: List<AndroidJudgeLiveEvent>,
    val nextSequence: Int,
)
