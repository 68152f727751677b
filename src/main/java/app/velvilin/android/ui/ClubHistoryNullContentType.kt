/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.velvilin.android.ui

private object ClubHistoryNullContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
