/*
 * Turns a list index into a rating-row key by passing the item at that index to the wrapped
 * function.
 */
package app.velvilin.android.ui

private class ClubHistoryRatingKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
