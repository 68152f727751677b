/*
 * Returns null whatever the argument, so all items share one value.
 */
package app.velvilin.android.ui

object TournamentNullContentTypeA : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
