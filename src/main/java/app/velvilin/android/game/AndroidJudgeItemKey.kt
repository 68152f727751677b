/*
 * Maps a lazy-list index to the key of the item at that position.
 */
package app.velvilin.android.game

class AndroidJudgeItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
