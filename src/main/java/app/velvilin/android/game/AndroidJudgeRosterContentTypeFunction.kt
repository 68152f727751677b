/*
 * Looks up the Int item at a position and returns contentType for that item; an out-of-range
 * position throws.
 */
package app.velvilin.android.game

private class AndroidJudgeRosterContentTypeFunction(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
