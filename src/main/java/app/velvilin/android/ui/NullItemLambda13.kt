/*
 * Stateless singleton that ignores its argument and always returns null.
 */
package app.velvilin.android.ui

private object NullItemLambda13 : Function1<Any?, Nothing?> {
    override fun invoke(index: Any?): Nothing? = null
}
