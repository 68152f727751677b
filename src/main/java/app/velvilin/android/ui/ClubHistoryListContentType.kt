/*
 * Turns a list index into a content type by passing the item at that index to the wrapped
 * function.
 */
package app.velvilin.android.ui

private class ClubHistoryListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
