/*
 * Turns a per-item content-type function into a lookup by list index, allowing null.
 */
package app.velvilin.android.game

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
