/*
 * Key function for rating rows that ignores its argument and always returns null.
 */
package app.velvilin.android.ui

private object ClubHistoryRatingNullKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
