/*
 * Singleton function that returns null for any argument, whatever its type.
 */
package app.velvilin.android.ui

private object NullItemLambda1 : Function1<Any?, Nothing?> {
    override fun invoke(index: Any?): Nothing? = null
}
