/*
 * Returns null for any argument, so every item gets the same value.
 */
package app.velvilin.android.ui

object RatingNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
