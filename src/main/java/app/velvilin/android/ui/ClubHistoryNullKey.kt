/*
 * Key function that ignores its argument and always returns null.
 */
package app.velvilin.android.ui

private object ClubHistoryNullKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
