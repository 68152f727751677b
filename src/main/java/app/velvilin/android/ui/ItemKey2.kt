/*
 * Generic index-to-key adapter: a Long index 4L becomes Int 4, giving key(items[4]).
 */
package app.velvilin.android.ui

private class ItemKey2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Any?, Any> {
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())
    fun invoke(index: Int): Any = key(items[index])
}
