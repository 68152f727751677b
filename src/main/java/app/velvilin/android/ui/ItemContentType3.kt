/*
 * Generic index-to-content-type adapter: a Number index such as 2.9 is cut to 2 by toInt(), then
 * contentType(items[2]).
 */
package app.velvilin.android.ui

private class ItemContentType3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}
