/*
 * Key function that returns null for every item.
 */
package app.velvilin.android.game

object AndroidJudgeItemNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
