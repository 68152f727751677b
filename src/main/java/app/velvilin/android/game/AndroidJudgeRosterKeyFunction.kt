/*
 * Looks up the Int item at a position and returns key for that item.
 */
package app.velvilin.android.game

private class AndroidJudgeRosterKeyFunction(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
